-- a node task setting saved earlier for node_3
INSERT INTO t_hrcs_activitynodeconf (fid, fnodenumber, fsetting) VALUES (77, 'node_3', '{"taskvalue":"3","taskbill":"hrcs_leavetask","theme":"离职交接","terminal":"pc","pcpage":"f4","channel":"msg","sscbill":"hrcs_leavetask","tasklevel":"2","circulatewhenmatch":true}');

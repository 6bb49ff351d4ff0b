INSERT INTO t_hrcs_dimensionprop (fid, fentitytypeid, fpropkey) VALUES (152, 'hrcs_employee', 'org');

-- The project's own raw tables, as its plug-ins read and write them.
CREATE TABLE IF NOT EXISTS t_hrcs_bizrule (fid BIGINT PRIMARY KEY, fentity VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_hrcs_bizrulelibrary (fid BIGINT PRIMARY KEY, fentity VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_hrcs_activitynodeconf (fid BIGINT PRIMARY KEY, fnodenumber VARCHAR(100), fsetting VARCHAR(4000));

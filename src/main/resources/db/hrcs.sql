-- The project's own raw tables, as its plug-ins read and write them.
CREATE TABLE IF NOT EXISTS t_hrcs_bizrule (fid BIGINT PRIMARY KEY, fentity VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_hrcs_bizrulelibrary (fid BIGINT PRIMARY KEY, fentity VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_hrcs_activitynodeconf (fid BIGINT PRIMARY KEY, fnodenumber VARCHAR(100), fsetting VARCHAR(4000));

-- permission dimensions of roles (mirror of hrcs_roledimension) and the entity properties each controls
CREATE TABLE IF NOT EXISTS t_hrcs_roledimension (fid BIGINT PRIMARY KEY, froleid BIGINT, fdimensionid BIGINT, fbucafuncid BIGINT);
CREATE TABLE IF NOT EXISTS t_hrcs_dimensionprop (fentryid BIGINT AUTO_INCREMENT PRIMARY KEY, fid BIGINT, fentitytypeid VARCHAR(100), fpropkey VARCHAR(100));

# permission import/export: the export tasks, the role template, a role import on the start page
data examples/perminit.json
sql examples/perminit.sql
task kd.hr.hrcs.formplugin.web.perm.init.task.PermFilesExportTask permFileIds=[31]
sheets last
task kd.hr.hrcs.formplugin.web.perm.init.task.RoleUserExportTask roleIds=[42]
open hrcs_roleimportstart
click btndownloaduserperm
sheets last
close
open hrcs_roleimportstart
click btndownloadtemplate
sheets last
upload examples/perminit-roles.xlsx
click btnimport
show
click btndownloadfail
sheets last
dump hrcs_rolebucafunc
dump hrcs_roledimgrp
dump hrcs_rolebu

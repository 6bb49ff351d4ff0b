data examples/admingroup.json
user 1
open hrcs_admingroupdetail adminGroupId="3000000004" adminGroupParentId="3000000003" level="4" formShowParm_show_unableInfo=该分组已停用
open hrcs_admingroupdetail adminGroupId="3000000002" adminGroupParentId="3000000001" level="2"
close
open hrcs_admingroupdetail adminGroupId="3000000003" adminGroupParentId="3000000002" level="3"
item tbmain btn_save
confirm confirmSaveHR yes
close
open hrcs_admingroupdetail adminGroupId="3000000004" adminGroupParentId="3000000003" level="4"
show
tab tabap tabpage_bizunitrange
expand orgtreehr 110
check orgtreehr 110 true
click btn_addorghr
expand selectedorgtreehr 110
check selectedorgtreehr 111 true
click btn_deleteorghr
show
close
confirm beforeCloseConfirm no
f7 bucarange 0
set bucarange [110] 0
tab tabap tabpage_adminorgrange
row orgentry 0
click orgname
closedrows adminOrgF7CallBack 502 503
item tbmain btn_save
dump hrcs_admingrouprange
dump hrcs_admingroupfile
dump hrcs_admingroupbuca
user 2
open hrcs_admingroupdetail adminGroupId="3000000004" adminGroupParentId="3000000003" level="4"
close
user 1
set name 上海HR组（新）
close
confirm beforeCloseConfirm yes
user 2
open hrcs_admingroupdetail adminGroupId="3000000004" adminGroupParentId="3000000003" level="4"
show

# dimension value selector: list, tree, team-block and checkbox dimensions of a role's data permission,
# opened from the validity dialog, which caches the role's stored dimension groups
data examples/dimvalue.json
param hrcs limitassigndimrange true
open hrcs_batchsetvalidity roleId=R1 permFileIds=[601]
pageid role1
show
cache assignedDimInfo {"33":{"enumList":["1","2"],"enumIdList":[331,332]}}
open hrcs_dimvalueselector caption=行政组织 controlMap={"customlist#F1#G1#31":{"dimShowType":"list","controlType":"list","entityNumber":"haos_adminorghrf7","dimId":"31","dimensionNumber":"ADMINORG","htmlControlKey":"customhtmllist#F1#G1#31"}} originalKey=customlist#F1#G1#31 entityNumber=haos_adminorghrf7 mainPageId=role1 currentHRbuCaFunc=F1 dimensionGroup=G1 dynamicConditionIds=21#22#23 viewStatus="0"
show
f7 basedataid
pick basedataid 502 503
set dynacond "22"
click btnok
open hrcs_dimvalueselector caption=组织树 controlMap={"customvector#F1#G1#32":{"dimShowType":"tree","controlType":"vector","entityNumber":"haos_adminorghrf7","dimId":"32","dimensionNumber":"ORGTREE","htmlControlKey":"customhtmlvector#F1#G1#32"}} originalKey=customvector#F1#G1#32 entityNumber=haos_adminorghrf7 mainPageId=role1 currentHRbuCaFunc=F1 dimensionGroup=G1 dynamicConditionIds=21#22#23 viewStatus="0"
show
click customteamblockvectorap
open hrcs_permcommontreef7
show
check treeview 503 false
check treeview 502 true
check treeview 504 true
click btnok
show
click btnok
open hrcs_dimvalueselector caption=组织团队 controlMap={"customteamblock#F1#G1#34#1010":{"dimShowType":"teamblock","controlType":"teamblock","entityNumber":"haos_adminorghrf7","dimId":"34","dimensionNumber":"ORGTEAM","htmlControlKey":"customhtmlteamblock#F1#G1#34#1010"}} originalKey=customteamblock#F1#G1#34#1010 entityNumber=haos_adminorghrf7 mainPageId=role1 currentHRbuCaFunc=F1 dimensionGroup=G1 dynamicConditionIds=21#22#23 viewStatus="0"
show
click customteamblockvectorap
open hrcs_permotlazytreef7
expand treeview 501
check treeview 502 true
check treeview 503 true
click btnok
show
click btnok
open hrcs_dimvalueselector caption=用工类型 controlMap={"customcheckbox#F1#G1#33":{"dimShowType":"checkbox","controlType":"checkbox","dimId":"33","dimensionNumber":"LABORTYPE","htmlControlKey":"customhtmlcheckbox#F1#G1#33","currentHRbuCaFunc":"F1","dimensionGroup":"G1"}} originalKey=customcheckbox#F1#G1#33 mainPageId=role1 currentHRbuCaFunc=F1 dimensionGroup=G1 dynamicConditionIds=21#22#23 viewStatus="0"
show
set cbx331#F1#G1#33 true
set cbx332#F1#G1#33 false
click btnok

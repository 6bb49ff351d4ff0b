# dimension value selector: list, tree and checkbox dimensions of a role's data permission
data examples/dimvalue.json
param hrcs limitassigndimrange true
open hrcs_roledimpage
pageid role1
cache dataPerm_F1 {"dimGroupMap":{"G1":{"dimMap":{"ADMINORG":{"dimId":"31","dimNumber":"ADMINORG","limit":"0","dimValues":{"501":{"id":"501","name":"总部","valueType":"1","includeSub":true},"c21":{"id":"c21","valueType":"2","dynamicCondition":"21"}}},"ORGTREE":{"dimId":"32","dimNumber":"ORGTREE","limit":"0","dimValues":{"503":{"id":"503","name":"销售部<S>","valueType":"1","includeSub":true},"c22":{"id":"c22","valueType":"2","dynamicCondition":"22"}}},"LABORTYPE":{"dimId":"33","dimNumber":"LABORTYPE","limit":"0","dimValues":{"2":{"id":"2","name":"兼职","valueType":"1"}}}}}}}
cache assignedDimInfo {"33":{"enumList":["1","2"],"enumIdList":[331,332]}}
open hrcs_dimvalueselector controlMap={"customlist#F1#G1#31":{"dimShowType":"list","controlType":"list","entityNumber":"haos_adminorghrf7","dimId":"31","dimensionNumber":"ADMINORG","htmlControlKey":"customhtmllist#F1#G1#31"}} originalKey=customlist#F1#G1#31 entityNumber=haos_adminorghrf7 mainPageId=role1 currentHRbuCaFunc=F1 dimensionGroup=G1 dynamicConditionIds=21#22#23 viewStatus="0"
show
f7 basedataid
pick basedataid 502 503
set dynacond "22"
click btnok
open hrcs_dimvalueselector controlMap={"customvector#F1#G1#32":{"dimShowType":"tree","controlType":"vector","entityNumber":"haos_adminorghrf7","dimId":"32","dimensionNumber":"ORGTREE","htmlControlKey":"customhtmlvector#F1#G1#32"}} originalKey=customvector#F1#G1#32 entityNumber=haos_adminorghrf7 mainPageId=role1 currentHRbuCaFunc=F1 dimensionGroup=G1 dynamicConditionIds=21#22#23 viewStatus="0"
show
click customteamblockvectorap
click btnok
open hrcs_dimvalueselector controlMap={"customcheckbox#F1#G1#33":{"dimShowType":"checkbox","controlType":"checkbox","dimId":"33","dimensionNumber":"LABORTYPE","htmlControlKey":"customhtmlcheckbox#F1#G1#33","currentHRbuCaFunc":"F1","dimensionGroup":"G1"}} originalKey=customcheckbox#F1#G1#33 mainPageId=role1 currentHRbuCaFunc=F1 dimensionGroup=G1 dynamicConditionIds=21#22#23 viewStatus="0"
show
set cbx331#F1#G1#33 true
set cbx332#F1#G1#33 false
click btnok

# dynamic authorisation: field chooser list, authorisation object, scene, dynamic condition
data examples/dyna.json
open hrcs_chooseapifieldlist fieldParam="[{'fieldKey':'name','fieldName':'姓名'},{'fieldKey':'number','fieldName':'工号'},{'fieldKey':'dept','fieldName':'部门名称'}]"
show
filter fieldnametext like '%名%'
show
page 1 1
show
close
edit hrcs_dynaauthobject 11
show
set authobjectsrc "3"
set entitytype hrcs_demobase
f7 entitytype
show
close
edit hrcs_dynaauthscene 100
f7 eventsub
close
open hrcs_dynacond
show
set applyscope "2"
set applytype orgteam
set parsertype "2"
set number C9
op save
set applyteamcls 1010
set mserviceapp a1
set mserviceclass IDeptService
op save
show
f7 applybdtype
close
edit hrcs_dynacond 21
show

# e-sign: an app config under provider FDD (defaults, company lookup, credential check, secret encrypted)
data examples/econtract.json
esign app APP-1 s3cret C01
edit hrcs_esignspmgr 100
open hrcs_esignappcfg
f7 corporate
set number APP01
set name 人力签约
set appid APP-1
set appsecret wrong
set serverurl https://esign.example.com
set thirdcorpid C01
set corporate 201
set value SCENE01 0
op save
set appsecret s3cret
op save
show
close
dump hrcs_esignappcfg
# the XK provider: entry rows checked, saved directly
edit hrcs_esignspmgr 101
open hrcs_esignappcfg isXkSP="true"
set number XK01
set value null 0
op save
set value SC2 0
op save
close
# a company seal: defaults from the params, seal type by sort
open hrcs_esigncoseal spId=100 corporateNumber=C01 appNumber=APP01
set sealsortradiogrp larseal
show
set number S1
set name 公章
op save
# e-contract: sign, hand-sign URL, status, links, company seal, cancel, abolish and re-sign
esign auth 110101199001011234
open hrcs_contractest_list
select 1
op tosign
op tosign
op gethandsignurl
op querysignstatus
esign sign HT1
op querysignstatus
op previewanddown
op companysign
op contcancel
op abolishsignflow
closed abolishsignflow {"abolishsignflow":"1","operationResult":2,"preContractNo":"HT1"}
select 2
op gethandsignurl
op contcancel
select 3
op tosign
show
close
# field tree: previous choice, click, confirm (a group is refused), double click
open hrcs_entityfieldtree treenodes="{"id":"0","text":"人员","children":[{"id":"hrpi_person.name","parentid":"0","text":"姓名"},{"id":"grp","parentid":"0","text":"任职"}]}" selectfieldvalue=hrpi_person.number selectfieldname=工号 rowindex=1i
show
node tv_fields grp
click btnok
node tv_fields hrpi_person.name
click btnok
open hrcs_entityfieldtree rowindex=0i
dblnode tv_fields hrpi_person.name
# filter condition for a form: columns, saved condition, lookups, confirm
open hrcs_fieldfiltercondition formnumber=hrpi_person conditionname=入职条件 filtercondition="{"filterRow":[{"propName":"name","compareType":"like","value":"张"}]}"
show
filterf7 filtergridap position.name
filterf7 filtergridap dept.name
op confirm
close
open hrcs_fieldfiltercondition formnumber=hrpi_person
op confirm
close
# variable mapping scenes: shared and template variable configuration
open hrcs_varmappingscene_list
select 401
op commonvariableconfig
op tplvariableconfig
close
# field mapping list: fields passed in, quick search, preselected row
open hrcs_entityfieldmp_list entityfields=[{"number":"hrpi_person.name","localName":"姓名","entityLongName":"人员"},{"number":"hrpi_person.dept.name","localName":"部门名称","entityLongName":"人员.部门"}] selectfieldnumber=hrpi_person.dept.name
show
fastsearch name 部门
show
fastsearch number xyz

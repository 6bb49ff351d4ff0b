# coordination: app configs, business objects and fields, rule design dialog, data range, strategies
data examples/coordination.json
# app config: defaults, lookups, one config per org and business object
open hrcs_coordappcfg_list coordbizobject=hom_onbrd
show
select 501 502 503 504
op enable
open hrcs_coordappcfg
show
f7 coordrulesch
set org null
f7 coordstrategy
set org 1
op save
set org 2
set coordbizobject 202
op save
close
close
edit hrcs_coordappcfg 504
show
close
# business object and fields: each group holds its own fields
edit hrcs_coordbizobject11 801
show
op newbase
open bos_listf7
select hom_onbrdbill
op returndata
show
op newprop
open hrcs_coordbizfieldlist
show
filter 1 ftlike bill
show
select -1389016056
op returndata
show
op newprop
open hrcs_coordbizfieldlist
select 3079749 -934624384
op returndata
op newbase
open bos_listf7
select hom_checkin
op returndata
op newprop
open hrcs_coordbizfieldlist
show
select -934624384
op returndata
show
row fieldgroupentry 0
row fieldentry 1
f7 targets 1
op deletefield
row fieldgroupentry 2
row fieldentry 0
op deletefield
row fieldgroupentry 3
op deletegroup
confirm deletebasedata yes
row fieldgroupentry 1
op deletegroup
confirm deletebasedata yes
row fieldgroupentry 1
op deletegroup
op save
close
edit hrcs_coordbizobject11 801
show
close
open hrcs_coordbizfield_grouplist coordbizobject=hom_onbrd
show
close
open hrcs_coordbizfield_tablist
show
tab tabap obj_202
show
close
# data range config
edit hrcs_empcoordconfig 961
show
set chgcategory11 1020_S
set enablefilter11 true
item advcontoolbarap newentry
click deleteentry10
confirm callback_del_entry yes
op save
value ruleconditionap10 {"conditions":[{"param":"R10.hom_onbrdbill.dept","operator":"=","value":"2"}]}
set chgcategory11 1010_S
op save
close
edit hrcs_empcoordconfig 961
show
close
# handling strategy and its rule design dialog
edit hrcs_coordstrategy 701
show
link setvalueruleentry rulenumber 0
open hrcs_ruledesignconfig
show
set ruledate 2024-05-01
value ruleresultap {"results":[{"param":"coordstrategy","label":"协作处理策略","type":"string","value":"auto"}]}
item tbmain confirm
item ruletoolbar baraddrule
open hrcs_ruledesignconfig
show
item tbmain confirm
value ruleconditionap {"conditions":[{"param":"R10.hom_onbrdbill.billno","operator":"=","value":"B9"}]}
value ruleresultap {"results":[{"param":"coordstrategy","label":"协作处理策略","type":"string","value":"manual"}]}
item tbmain confirm
set ctrlstrategy 1
set rulepolicytype decision_table
confirm rulepolicytype no
op submitconfirm
confirm submit yes
op auditsyn
show
close
# a strategy's decision table: switching policy clears the rules, parameters, the table on screen, export and import
edit hrcs_coordstrategy 702
set rulepolicytype decision_table
confirm rulepolicytype yes
custom decisiontableap paramconfig
closed openParamConfigPage "[{"key":"R10.hom_onbrdbill.billno","name":"单据编号","type":"condition"},{"key":"coordstrategy","name":"协作处理策略","type":"result"}]"
value decisiontableap {"tableHeadString":"[{\"key\":\"R10.hom_onbrdbill.billno\",\"type\":\"condition\"},{\"key\":\"coordstrategy\",\"type\":\"result\"}]","tableBodyString":"[{\"R10.hom_onbrdbill.billno\":\"B2\",\"coordstrategy\":\"auto\"}]"}
op submitconfirm
confirm submit no
custom decisiontableap export
custom decisiontableap import
open hrcs_decisiontab_impor
set filepath target/brm-export/decisiontable_301.xlsx
click btnok
show
close
# the strategy list
open hrcs_coordstrategy_list coordbizobject=hom_onbrd
show
select 702
op submitconfirm
confirm submit yes
op auditsyn
dump hrcs_coordappcfg

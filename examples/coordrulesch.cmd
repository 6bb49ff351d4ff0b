# coordination rule schemes: the scheme list, the edit page with its field tree and field rules, the decision table
data examples/coordrulesch.json
open hrcs_coordrulesch_list coordbizobject=hom_onbrdbill
show
select 1 2
op submitrule
confirm submit yes
select 1 2
op auditconfirm
confirm audit yes
select 2 3
op copy
select 1
op copy
open hrcs_coordrulesch
set number RS004
set name 复制方案
op save
show
close
close
# an existing scheme: tree, first field's rule, guide, base info edit and undo
edit hrcs_coordrulesch 1
show
click opguide
open hrcs_coordruleschopguide
show
close
op basemodify
set name 改名方案
op basecancel
show
# a field without rule: edit, set-value and keep-old rules, test date, save
node fieldtreeview 602
op rulemodify
set isuserule true
item ruletoolbar baraddrule
closed setvalueruleentry {"ruleNumber":"R101","ruleName":"岗位规则","filterCondition":"{\"adminorg\":\"100\"}","filterResult":"{\"position_pos\":\"PM\"}"}
link setvalueruleentry rulenumber 0
set ruledate 2025-01-01
set isuseold true
item ruleflextoolbar rulesave
op saveruleclick
item oldruletoolbar oldbaraddrule
closed useoldruleentry {"ruleNumber":"R102","ruleName":"保留原岗位","filterCondition":"{\"empgroup\":\"exec\"}","filterResult":"{\"iskeepoldvalue\":true}"}
op saveruleclick
dump hrcs_coordschfieldrule
# policy switch, control strategy, unsaved-change guard, discard
op rulemodify
set rulepolicytype decision_table
confirm rulepolicytype no
set ctrlstrategy 1
show
set isusedefvalue true
node fieldtreeview 601
confirm GIVE_UP no
item ruletoolbar rulecancel
confirm GIVE_UP yes
op submitrule
# decision table of field 603: params, value, export, import, row warnings
node fieldtreeview 603
op rulemodify
set isuserule true
set rulepolicytype decision_table
custom decisiontableap paramconfig
open hrcs_decision_param
show
close
closed openParamConfigPage "[{"key":"empgroup","name":"员工组","type":"condition"},{"key":"posset_pos","name":"岗位信息集","type":"result"}]"
value decisiontableap {"tableHeadString":"[{\"key\":\"empgroup\",\"name\":\"员工组\",\"type\":\"condition\"},{\"key\":\"posset_pos\",\"name\":\"岗位信息集\",\"type\":\"result\"}]","tableBodyString":"[{\"empgroup\":\"exec\",\"posset_pos\":\"P2\"}]"}
custom decisiontableap export
custom decisiontableap import
open hrcs_decisiontab_impor
set filepath target/brm-export/decisiontable_900.xlsx
click btnok
custom decisiontableap selectOne
custom decisiontableap noParam
op saveruleclick
op submitrule
close

# activity: node task settings dialog, task transfer event, scheme history, scheme import
data examples/activity.json
sql examples/activity.sql
# an XK environment without isshowssc hides the SSC option
org 0
param hbp xkenvironment true
org 1
# the workflow designer -> node property -> extension attributes -> the node's task settings dialog
open wf_designer graph={"node_1":{"variableGroup":{"variables":[{"name":"hr_scheme","defaultvalue":"S001$$V2"}]}}}
open wf_nodeproperty
open wf_extattr
open hrcs_activitynodeconf customParams=[{"builtIn":true,"id":10}] itemId=node_2
show
set taskbill hrcs_leavetask
set theme
click theme
set taskbill hrcs_onbrdtask
click theme
closed themeActionId {"customSubject":"{\"zh_CN\":\"入职须知\",\"en_US\":\"Onboarding notes\"}"}
click btnok
# a saved setting restored by nodeConfId and updated by OK; then restored by its id; Cancel after a change asks first
open hrcs_activitynodeconf itemId=node_3 hractivityconfigValue={"extAttrValue":{"taskconfig":{"saveValue":"{\"nodeConfId\":\"77\",\"isHRSSC\":\"true\"}"}}}
show
set tasklevel 3
click btnok
open hrcs_activitynodeconf itemId=node_3 hractivityconfigValue={"extAttrValue":{"taskconfig":{"saveValue":"77"}}}
show
set channel sms
click btncancel
confirm isChangedCallBack yes
# a workflow task transferred to two users passes on to the activity task
event kd.hr.hrcs.formplugin.web.activity.ActivityResetParticipantPlugin [{"tasksTransferEventParams":[{"taskId":9001}],"transferId":"12, 34","transferOpinion":{"zh_CN":"请协助处理"}}]
dump hrcs_activitytask
# superseded scheme versions, and one opened read-only
open hrcs_activityschemehis sequence=1
show
select 101
op view
open hrcs_activityscheme
show
close
close
# the scheme import form
import kd.hr.hrcs.formplugin.web.activity.ActivitySchemeImport examples/activity.json
show

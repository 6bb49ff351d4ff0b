data examples/perm.json
# BatchSetValidityEditPlugin: role header, lock, one row per permission file, window, save
open hrcs_batchsetvalidity roleId=R1 permFileIds=[501,502]
show
click lblnumber
item advcontoolbarap batchsetvalid
closed choosed_valid_range {"validstart":"1735689600000","validend":"1767139200000"}
op save
close
# another user meets the member-assign lock; a disabled user opens in view mode
user 2
open hrcs_batchsetvalidity roleId=R2 permFileIds=[501] isforbidden="true"
close
open hrcs_batchsetvalidity roleId=R1 permFileIds=[501]
close
user 1
# HRCSRoleListPlugin + CommonTreeListView: role list with the role-group tree
open hrcs_rolelist
show
click btnnew
refresh 72
close
# RoleAssignMemberEntryGrid: the role's members, paged
open hrcs_rolememassign roleId=R1
page memberentry 2 1
close
# RoleDataRuleFieldPermEdit + BdDataRuleBeforeQuickAddListener
open hrcs_modifyrole roleId=R1 roleName=薪酬专员
closedrows CallBackId_bdPropKey salary||薪资||hrcs_jxdemo grade||职级||hrcs_kqdemo salary||薪资||hrcs_jxdemo remark||备注||
row entryentity_bddatarule1 0
quickadd bddatarule
row entryentity_bddatarule1 1
quickadd bddatarule
row entryentity_bddatarule1 2
quickadd bddatarule
node functiontree hrcs#hrcs_fpdemo
show
close
# PermOTLazyTreePlugin: org picker
open hrcs_permotlazytreef7 htmlControlKey=customhtmlteamblock#a#b#c#1010 checkValue={"101":{"includesub":false}} dimensionName=组织 structName=行政组织
show
expand treeview 101
set cbincludesub true
check treeview 101 true
search entrysearchap 招聘
check treeview 100 true
check treeview 111 false
search entrysearchap
search searchap 薪酬
search searchap
show
set showdisable true
row entryentity 0
op delete
row entryentity 0
op preview
click previewall
# OTTreePreviewPlugin: preview of all rows, children on expand
open hrcs_ottreepreview
show
expand treeview 100
expand treeview 101
show
close
click btnok

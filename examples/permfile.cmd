# permission files: the user-authorization list, the group tree popup, the file form, the sync dialog
data examples/permfile.json
open hrcs_permfilequery
select 101 102
show
chat
node treeview 6
open hrcs_permfilegrptree permfiles=101,102
expand usergrouptree 5
show
click btnsave
node usergrouptree 6
user 2
click btnsave
user 1
click btnsave
show
dump hrcs_permfilegrpmember
open hrcs_permfilequeryf7
show
close
edit hrcs_userpermfile 101
show
f7 org
f7 user
set user 4
show
op save
close
open hrcs_syncpermfile
f7 laborreltype
click btnok
set laborreltype [1]
click btnok
open hrcs_syncpermfile
click btncancel

# business rules: the navigation tree, a node filter, a new rule under an entity
data examples/bizrule.json
open hrcs_bizrule_list
show
node treeview hrcs_demobill
show
op new
open hrcs_bizrule
f7 bizrulelibrary
set bizrulelibrary 11
show

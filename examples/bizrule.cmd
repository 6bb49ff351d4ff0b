# business rules: the navigation tree, node filters, a new rule under an entity, the rule form, delete
data examples/bizrule.json
open hrcs_bizrule_list
show
node treeview app_a2
node treeview hrcs_demobill
show
op new
open hrcs_bizrule
show
f7 bizrulelibrary
f7 entity
set bizrulelibrary 11
set entity hom_onbrdbill
show
close
select 2
op delete
show
edit hrcs_bizrule 1
show
close
open hrcs_bizruleformula
set expression (a + b
click btnok
set expression (a + b)
click btnok

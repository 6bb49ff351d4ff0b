# coordination part 1: app configs, business objects and fields, rule design dialog, data range, strategies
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
# business object and fields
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
filter 1 bill
show
select -1389016056
op returndata
show
row fieldentry 0
f7 targets 1
op deletefield
row fieldentry 1
op deletefield
row fieldgroupentry 2
op deletegroup
confirm deletebasedata yes
row fieldgroupentry 1
op deletegroup
close
open hrcs_coordbizfield_grouplist coordbizobject=hom_onbrd
show
close
open hrcs_coordbizfield_tablist
show
tab tabap obj_202
show
close

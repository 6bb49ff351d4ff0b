# common config: replaceconfig defaults to 0 when the app parameter has no value
open hrcs_commonconfig
show
param 15NPDX/GJFOO replaceconfig 1
open hrcs_commonconfig
show
# working calendar parameters: confirm a scope switch, cancel restores the old value
open hrcs_workingplanparams
set workplace true
confirm workplace no
show
set legalpersionorg true
confirm legalpersionorg yes
set legalpersionorg false
show

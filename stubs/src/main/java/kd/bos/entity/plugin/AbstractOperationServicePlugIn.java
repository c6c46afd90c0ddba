// Stands in for the host's operation service plug-in base: the save stand-in asks it for the validators to run.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AddValidatorsEventArgs;

public abstract class AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}

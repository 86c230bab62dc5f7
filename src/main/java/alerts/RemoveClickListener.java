/*
 * Dismisses the clicked dialog and starts a new mode 2 ConsentManager on the same activity,
 * passing the stored "remove" preference as the gpu id and DeviceRegistrar's id for that activity.
 */
package alerts;

import android.content.DialogInterface;

public final class RemoveClickListener implements DialogInterface.OnClickListener {
    public final ConsentManager.ConsentTask task;
    
    public RemoveClickListener(ConsentManager.ConsentTask task) {
        super();
        this.task = task;
    }
    
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        new ConsentManager(task.manager.activity, (short)2, ConsentManager.getPreference(task.manager, "remove"), DeviceRegistrar.getDeviceId(task.manager.activity));
    }
}

// Stand-in for the host platform: a plug-in that handles business events (the console's event command delivers one)
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    default Object handleEvent(KDBizEvent evt) {
        return null;
    }
}

/*
 * Feeds wf_taskstransfer business events straight to ActivityResetParticipantPlugin.handleEvent
 * and compares activity task 500, as JSON, before and after. A transfer of workflow task 9001 to
 * ids "12, 34" replaces the handler list and stores the zh_CN opinion. An unmatched task id, a
 * non-numeric target, an empty target or a blank payload leave the row unchanged.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Meta;
import kd.bos.bec.model.KDBizEvent;

public class ActivityResetParticipantPluginTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/activity.json");
    }

    private static String task() {
        return Meta.toJson(Host.row("hrcs_activitytask", 500L)).toJSONString();
    }

    private static Object deliver(String taskId, String transferId) {
        // The task id goes into the payload unquoted, as a JSON number.
        return new ActivityResetParticipantPlugin().handleEvent(new KDBizEvent("wf_taskstransfer",
            "[{\"tasksTransferEventParams\":[{\"taskId\":" + taskId + "}],\"transferId\":\"" + transferId
                + "\",\"transferOpinion\":{\"zh_CN\":\"请协助处理\",\"en_US\":\"Please help\"}}]"));
    }

    @Test
    public void transferReassignsTheMatchingActivityTask() {
        // handleEvent returns null here, and the spaces in "12, 34" do not stop both ids from
        // being stored.
        assertNull(deliver("9001", "12, 34"));
        assertEquals("{\"id\":500,\"wfcurtaskid\":9001,\"handler\":[12,34],\"transferopinion\":\"请协助处理\"}", task());
    }

    @Test
    public void noMatchingTaskBadIdsOrBlankSourceChangeNothing() {
        String before = task();
        deliver("9002", "12");
        deliver("9001", "12,x");
        deliver("9001", "");
        new ActivityResetParticipantPlugin().handleEvent(new KDBizEvent("wf_taskstransfer", " "));
        assertEquals(before, task());
    }
}

/*
 * Checks which event subscriptions the dynamic authorization scene lookup offers, by running the
 * lookup's filters against the evt_subscription rows of examples/dyna.json. Scene 100 is offered
 * its own subscription 5 plus the free 8. A new scene sees only subscriptions that no enabled
 * scene uses.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class DynaAuthSceneEditTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/dyna.json");
    }

    /**
     * Applies every filter the lookup carries to the store and returns the matching primary keys
     * in store order.
     */
    private static List<Object> offered(ListShowParameter p) {
        return Store.select("evt_subscription", p.getListFilterParameter().all().toArray(new QFilter[0]), null).stream()
                .map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    public void lookupOffersFreeEnabledDynaPermSubscriptions() {
        ListShowParameter p = Forms.f7(Host.edit("hrcs_dynaauthscene", 100, null), "eventsub", -1);
        assertEquals(List.of(5L, 8L), offered(p));
    }

    @Test
    public void newSceneExcludesEverySubscriptionInUse() {
        assertEquals(List.of(8L), offered(Forms.f7(Host.open("hrcs_dynaauthscene", null), "eventsub", -1)));
        // Disabling scene 200 frees its subscription 7 for new scenes.
        Store.find("hrcs_dynaauthscene", 200).set("enable", "0");
        assertEquals(List.of(7L, 8L), offered(Forms.f7(Host.open("hrcs_dynaauthscene", null), "eventsub", -1)));
    }
}

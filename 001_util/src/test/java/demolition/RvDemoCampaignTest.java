package demolition;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

import algo.IRvRegion;
import demolition.RvDemoCampaign.DEMO_CAMP_STAGE;
import demolition.RvDemoManager.DEMO_STATUS;
import demolition.RvDemoManager.OctreeProjectionType;
import lorranix.RvVolListManager.CONTAINER_OP;

/** Demolition campaigns: regions put under a status, campaign status pushed down, stage reset. */
class RvDemoCampaignTest {

	/** A region that is only itself (no geometry is needed to keep statuses). */
	private static IRvRegion region(String name) {
		return (IRvRegion) Proxy.newProxyInstance(IRvRegion.class.getClassLoader(), new Class<?>[] { IRvRegion.class },
				(proxy, m, args) -> switch (m.getName()) {
					case "equals" -> proxy == args[0];
					case "hashCode" -> System.identityHashCode(proxy);
					case "toString" -> name;
					default -> null;
				});
	}

	@Test
	void regionStatusesInACampaign() {
		RvDemoCampaign camp = new RvDemoCampaign("phase 1");
		assertEquals(DEMO_STATUS.AS_IS, camp.getStatus());
		assertEquals(DEMO_CAMP_STAGE.DESIGN, camp.getStage());
		IRvRegion wall = region("wall"), slab = region("slab"), pipe = region("pipe");

		assertEquals(CONTAINER_OP.ADD, camp.setStatus(wall, null, DEMO_STATUS.PLANNED));
		assertEquals(CONTAINER_OP.NONE, camp.setStatus(wall, null, DEMO_STATUS.PLANNED));
		assertEquals(CONTAINER_OP.MODIFY, camp.setStatus(wall, null, DEMO_STATUS.SIMULATED));
		assertEquals(DEMO_STATUS.SIMULATED, camp.findContainer(wall).getStatus());
		// NONE for an unknown region adds nothing
		assertEquals(CONTAINER_OP.NONE, camp.setStatus(slab, null, DEMO_STATUS.NONE));
		assertNull(camp.findContainer(slab));
		// NONE for a known region keeps it, out of the participants
		assertEquals(CONTAINER_OP.ADD, camp.setStatus(pipe, null, DEMO_STATUS.PLANNED));
		assertEquals(CONTAINER_OP.MODIFY, camp.setStatus(wall, null, DEMO_STATUS.NONE));
		assertEquals(2, camp.getContainers().size());
		assertEquals(List.of(camp.findContainer(pipe)), camp.getParticipants());

		// the campaign status is pushed to the participants only
		camp.setStatus(DEMO_STATUS.AS_IS);
		assertEquals(DEMO_STATUS.AS_IS, camp.findContainer(pipe).getStatus());
		assertEquals(DEMO_STATUS.NONE, camp.findContainer(wall).getStatus());
	}

	@Test
	void changingTheProjectionMakesThePublishedCampaignADesignAgain() {
		RvDemoCampaign camp = new RvDemoCampaign("phase 2");
		camp.setStage(DEMO_CAMP_STAGE.PUBLISHED);
		camp.setProjType(OctreeProjectionType.DEMO_PATCH); // unchanged
		assertFalse(camp.isDirty());
		assertEquals(DEMO_CAMP_STAGE.PUBLISHED, camp.getStage());
		camp.setProjType(OctreeProjectionType.DEMO_HQ_FLATTEN);
		assertTrue(camp.isDirty());
		assertEquals(DEMO_CAMP_STAGE.DESIGN, camp.getStage());
		assertTrue(camp.isProjType(OctreeProjectionType.DEMO_HQ_FLATTEN));

		// a copy holds its own containers, which take the campaign status (AS_IS)
		IRvRegion wall = region("wall");
		camp.setStatus(wall, null, DEMO_STATUS.PLANNED);
		RvDemoCampaign copy = new RvDemoCampaign(camp);
		assertEquals("phase 2", copy.getName());
		assertNotSame(camp.findContainer(wall), copy.findContainer(wall));
		assertEquals(DEMO_STATUS.AS_IS, copy.findContainer(wall).getStatus());
		assertEquals(DEMO_STATUS.PLANNED, camp.findContainer(wall).getStatus());
	}

	@Test
	void aCopyOfAPublishedCampaignStaysPublished() {
		RvDemoCampaign camp = new RvDemoCampaign("phase 3");
		camp.setProjType(OctreeProjectionType.DEMO_HQ_FLATTEN);
		camp.setStage(DEMO_CAMP_STAGE.PUBLISHED);
		RvDemoCampaign copy = new RvDemoCampaign(camp);
		assertEquals(DEMO_CAMP_STAGE.PUBLISHED, copy.getStage());
		assertTrue(copy.isProjType(OctreeProjectionType.DEMO_HQ_FLATTEN));
	}
}

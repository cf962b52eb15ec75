package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.HeavyMslPayload;
import app.MslNode;
import pov.LocImageType;
import util.indexation.BlockType;
import util.indexation.ViewMslPayload;

/** SurveyView: the heavy partner it spawns is a view of the same key, hung under the heavy node and linked both ways. */
class SurveyViewTest {

	@Test
	void heavyPartnerIsSpawnedUnderTheHeavyNode() throws Exception {
		SurveyView light = new SurveyView(LocImageType.Z_RES_COLOR, null);
		new MslNode(null, light);
		HeavyMslPayload heavy = new HeavyMslPayload();
		MslNode heavyNode = new MslNode(null, heavy);

		ViewMslPayload partner = light.spawnHeavyNode(heavy);

		assertInstanceOf(SurveyView.class, partner);
		assertSame(heavyNode, partner.getNodeMsl().getParent());
		assertSame(partner, light.getPartner());
		assertSame(light, partner.getPartner());
		assertEquals(BlockType.VIEW, partner.getBlockType());
		assertFalse(light.isMipMapMulti());
	}
}

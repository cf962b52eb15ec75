/*
 * Parses rows of comma-separated "tag:value" pairs, with tabs removed before splitting.
 * getFieldValues returns one slot per row: the value of the first pair whose tag equals fieldName
 * exactly, or null. getFieldValuesArray copies that list into an array. getTableContent instead
 * builds one RvMetadataSet per row that has at least one usable pair.
 */
package util.orga;

import java.util.ArrayList;
import java.util.List;

import rv3D.Nullable;

public class RvTableStructureHelper {

	public static List<String> getFieldValues(String[] tableStructure, String fieldName) {
		List<String> fldVals = new ArrayList<>();

		for (int i = 0; i < tableStructure.length; i++) {
			boolean bFoundField = false;

			String[] tmpSplit = tableStructure[i].replace("\t", "").trim().split(",");

			for (int j = 0; j < tmpSplit.length; j++) {
				// Splitting on ":" also breaks up values that contain colons. The pieces after the
				// tag are rejoined below, so "time: 12:30" yields "12:30".
				String[] tmpSplit2 = tmpSplit[j].trim().split(":");

				if (tmpSplit2.length >= 2) {
					String tag = tmpSplit2[0].trim();
					String val = tmpSplit2[1];
					if (tmpSplit2.length > 2) {
						for (int k = 2; k < tmpSplit2.length; k++)
							val = val + ":" + tmpSplit2[k];
					}
					val = val.trim();

					if (tag.equals(fieldName)) {
						fldVals.add(val.trim());
						bFoundField = true;
						break;
					}
				}

				if (bFoundField)
					break;
			}

			// The null placeholder keeps the result index-aligned with the input rows.
			if (!bFoundField)
				fldVals.add(null);
		}
		return fldVals;
	}

	public static String[] getFieldValuesArray(String[] tableStructure, String fieldName) {
		List<String> fldVals = getFieldValues(tableStructure, fieldName);
		String[] fldValsTab = new String[fldVals.size()];
		int ctr = 0;
		for (String str : fldVals) {
			fldValsTab[ctr] = str;
			ctr++;
		}
		return fldValsTab;
	}

	public static ArrayList<RvMetadataSet> getTableContent(@Nullable String[] tableStructure) {
		if (tableStructure == null)
			return null;
		ArrayList<RvMetadataSet> globalContent = new ArrayList<>();

		for (int i = 0; i < tableStructure.length; i++) {
			// The set is created lazily, so a row with no usable pair adds nothing, and the
			// result's indices can then fall behind the row indices.
			RvMetadataSet metadataset = null;

			String[] tmpSplit = tableStructure[i].replace("\t", "").trim().split(",");

			for (int j = 0; j < tmpSplit.length; j++) {
				String[] tmpSplit2 = tmpSplit[j].trim().split(":");

				// Only pairs that split into exactly two parts are kept, so "time:12:30" is
				// dropped here although getFieldValues accepts it.
				if (tmpSplit2.length == 2) {
					if (metadataset == null) {
						metadataset = new RvMetadataSet();
						globalContent.add(metadataset);
					}
					metadataset.addMetadata(tmpSplit2[0].trim(), tmpSplit2[1].trim());
				}
			}
		}
		return globalContent;
	}

}

/*
 * Maps command-line flags to enum constants and collects flag values into an EnumMap.
 * parseArguments lowercases each argument and asks fromString for the first constant whose key
 * list contains it; for the two path constants it takes the next argument as the value. A path
 * flag in last position is logged as an error, and unknown arguments are logged at debug level.
 * For example, {"--I", "in", "--o"} gives FOLDER_INPUT_PATH=in and an error for the output flag,
 * and a repeated flag keeps its last value.
 */
package converter;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import util.gen.RvUtil;
import util.logging.Rvlog;

public enum MySurveyImportParameters {
	UNKNOWN() {
		@Override
		public boolean isKey(String candidateTxt) {
			return false;
		}
	},
	FOLDER_OUTPUT_PATH("--output","--o") ,
	FOLDER_INPUT_PATH("--input","--i");

	private List<String> parameterKeys;

	private MySurveyImportParameters(String...keys) {
		// A null key array becomes an empty list, so UNKNOWN, built with no keys, has an empty
		// list and defaultKey returns an empty string for it.
		this.parameterKeys = (keys != null) ? Arrays.asList(keys) : Collections.emptyList();
	}
	
	public String defaultKey() {
		return !this.parameterKeys.isEmpty() ? this.parameterKeys.get(0) : "";
	}
	
	public boolean isKey(String candidateTxt) {
		if(RvUtil.isNullOrEmpty(candidateTxt)) return false;
		return this.parameterKeys.contains(candidateTxt.toLowerCase());
	}

	public static MySurveyImportParameters fromString(String keyTestedText) {
		 if(RvUtil.isNullOrEmpty(keyTestedText)) return UNKNOWN;
		 for(MySurveyImportParameters attribute : MySurveyImportParameters.values()) {
			 if(attribute.isKey(keyTestedText)) return attribute;
		 }
		 return UNKNOWN;
	}
	
	public static Map<MySurveyImportParameters,String> parseArguments(String[] args) {
		Map<MySurveyImportParameters, String> map = new EnumMap<>(MySurveyImportParameters.class);
		if(RvUtil.isNullOrEmpty(args))return map; 
		for(int i = 0; i < args.length; i++) {
			String paramName = args[i].toLowerCase();
			MySurveyImportParameters attribute = fromString(paramName);
			switch (attribute) {
				case FOLDER_OUTPUT_PATH:
				case FOLDER_INPUT_PATH:
					if(i < args.length-1) {
						i++;
						map.put(attribute, args[i]);
					}else {
						Rvlog.logger.error("Path not define with argument {}",attribute);
					}
					break;
				default:
					Rvlog.logger.debug("Don't manage following argument : {}",paramName);
					break;
			}
		}
		
		return map;
	}

}

/*
 * Carries the settings a binary save uses: the output stream, a version id and format name, a text
 * delimiter, a map of group ids, a parser, a property provider, a copy flag and an output
 * directory. Every setter returns this so calls can be chained, and the fields are protected so
 * subclasses can add parameters. The Versions and Formats enums turn text into enum values.
 */
package app.deitem;

import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvSystemDef;
import util.components.parsing.RvRuleManager;
import util.gen.RvUtil;
import util.gen.VersionNumber;

/**
 * Holds base parameters used to save to binary format. A child of this class is easily configured to add other parameters.
 */
public class WriteBinaryParameters {
	/** null means not initialized. */
	@Nullable
	protected DataOutputStream m_dataOut;

	public enum Versions {
		Unknown,
		V1_0
		;
		/**
		 * Matches exactly, so only V1.0 and v1.0 map to V1_0; null, an empty string or text with
		 * extra spaces gives Unknown.
		 */
		static Versions read(String s) {
			if (RvUtil.isNullOrEmpty(s)) return Unknown;
			switch(s) {
			case "V1.0" :
			case "v1.0" :
				return V1_0;
			default :
				return Unknown;
			}
		}
	}
	
	public enum Formats {
		Unknown,
		None,
		Light
		;
		/**
		 * A null or empty string returns Unknown from the first check, only light gives Light, and
		 * any other text gives Unknown.
		 */
		static Formats read(String s) {
			if (RvUtil.isNullOrEmpty(s)) return Unknown;
			switch(s) {
			case "light" :
			case "" :
				return Light;
			default :
				return Unknown;
			}
		}
	}

	/**
	 * The version.
	 */
	@NotNull
	protected String m_versionId = "V1.0";
	/**
	 * The format name; empty by default.
	 */
	@NotNull
	protected String m_format = ""; 

	/**
	 * Separation between plain text sections.
	 */
	@NotNull
	protected String m_sDelim = "\n";

	/**
	 * Ids assigned to groups.
	 */
	@Nullable
	protected Map<RvDEItemGroup,Long> m_mapGroupIds;

	@Nullable
	protected RvRuleManager m_parser;

	@Nullable
	protected IRvPropertyProvider m_provider;
	
	protected boolean bCopyAttachedData;

	@Nullable
	protected Path outputDirectory;
	
	@Nullable
	public DataOutputStream getDataOut() {
		return m_dataOut;
	}

	public WriteBinaryParameters setDataOut(@Nullable DataOutputStream dataOut) {
		this.m_dataOut = dataOut;
		return this;
	}

	@NotNull
	public String getVersionId() {
		return m_versionId;
	}
	
	@NotNull
	public String getVersionIdSanitized() {
		// Trims and lower-cases the id, so the default V1.0 becomes v1.0 before getVersionNumber
		// looks it up through RvSystemDef.
		return getVersionId().trim().toLowerCase();
	}
	
	@NotNull
	public VersionNumber getVersionNumber() {
		return RvSystemDef.getVersionNumber(getVersionIdSanitized());
	}

	public WriteBinaryParameters setVersionId(@NotNull String versionId) {
		// Throws NullPointerException on null, so m_versionId stays non-null, as does m_sDelim in
		// setDelim.
		this.m_versionId = Objects.requireNonNull(versionId);
		return this;
	}

	@NotNull
	public String getFormat() {
		return m_format;
	}

	public WriteBinaryParameters setFormat(@NotNull String format) {
		// A null format is ignored and the previous one kept, whereas setVersionId and setDelim
		// throw on null.
		if (format != null) this.m_format = format;
		return this;
	}

	@Nullable
	public Map<RvDEItemGroup, Long> getMapGroupIds() {
		return m_mapGroupIds;
	}

	public WriteBinaryParameters setMapGroupIds(@Nullable Map<RvDEItemGroup, Long> mapGroupIds) {
		this.m_mapGroupIds = mapGroupIds;
		return this;
	}

	@Nullable
	public Long getGroupIdInMap(@Nullable RvDEItemGroup g) {
		// Returns null when the group is null, when no map has been set, or when the map has no
		// entry for the group.
		return (g == null || getMapGroupIds() == null ? null : getMapGroupIds().get(g) );
	}

	
	@Nullable
	public RvRuleManager getParser() {
		return m_parser;
	}

	public WriteBinaryParameters setParser(@Nullable RvRuleManager parser) {
		this.m_parser = parser;
		return this;
	}

	@NotNull
	public String getDelim() {
		return m_sDelim;
	}

	public WriteBinaryParameters setDelim(@NotNull String sDelim) {
		this.m_sDelim = Objects.requireNonNull(sDelim);
		return this;
	}

	@Nullable
	public IRvPropertyProvider getProvider() {
		return m_provider;
	}

	public WriteBinaryParameters setProvider(@Nullable IRvPropertyProvider provider) {
		this.m_provider = provider;
		return this;
	}

	public boolean isCopyAttachedData() {
		return bCopyAttachedData;
	}

	public WriteBinaryParameters setCopyAttachedData(boolean bCopyAttachedData) {
		this.bCopyAttachedData = bCopyAttachedData;
		return this;
	}

	@Nullable
	public Path getOutputDirectory() {
		return outputDirectory;
	}

	public WriteBinaryParameters setOutputDirectory(@Nullable Path outputDirectory) {
		this.outputDirectory = outputDirectory;
		return this;
	}
	
	
	
	
	
}

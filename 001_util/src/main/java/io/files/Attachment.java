/*
 * Describes one attached media item: a HyperPath, a caption and a type. The type is derived from
 * the path's extension when the item is built in code. When the item is read back from JSON, the
 * stored type is taken as is and not recomputed. writeJSON and readJSON round-trip the path, type
 * and optional caption as a flat object.
 */
package io.files;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.swing.filechooser.FileNameExtensionFilter;

import rv3D.NotNull;

import search.IJsonIO;

import util.HyperPath;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;

public class Attachment implements IJsonIO {

	/**
	 * Holds either a filesystem path or a URI, and writeJSON writes whichever form HyperPath
	 * reports.
	 */
	private HyperPath m_hyperPath;

	public enum AttachmentType {
		IMAGE, VIDEO, URL, UNKNOWN
	}

	/**
	 * An empty caption is left out of the JSON entirely.
	 */
	private String		   m_caption	 = "";
	private AttachmentType m_type;

	public String getCaption() {
		return m_caption;
	}

	public void setCaption(final String m_caption) {
		this.m_caption = m_caption;
	}

	public AttachmentType getType() {
		return m_type;
	}

	public HyperPath getPath() {
		return m_hyperPath;
	}

	public Attachment(@NotNull final URI uri, final String caption) {
		this(new HyperPath(uri), caption);
	}

	public Attachment(@NotNull final HyperPath hPath) {
		this(hPath, "");
	}

	public Attachment(@NotNull final HyperPath hPath, final String caption) {
		m_hyperPath = hPath;
		// The type is classified once here, from the path's string form; nothing later
		// reclassifies it.
		m_type = getPathType(m_hyperPath.toString());
		m_caption = caption;
	}

	@Override
	public boolean writeJSON(final JsonObjectBuilder into) {
		try {
			String pathOut = "";
			if (m_hyperPath.isPath()) {
				pathOut = m_hyperPath.getPath().toString();
			} else {
				pathOut = m_hyperPath.getURI().toString();
			}
			final JsonObjectBuilder sb = into.add("path", pathOut).//
					add("type", m_type.toString());
			if (!RvUtil.isNullOrEmpty(m_caption)) {
				sb.add("caption", m_caption);
			}
			return true;
		} catch (final Exception e) {
			Rvlog.logger.error(e.getMessage());
		}
		return false;
	}

	@Override
	public boolean readJSON(final JsonObject from) {
		try {
			// An unknown type name makes valueOf throw, which is caught below, so the method
			// returns false.
			m_type = AttachmentType.valueOf(from.getString("type"));
			final var path = from.getString("path");
			// Images and videos may be local or remote, so the string is tested. URL and UNKNOWN
			// types are always rebuilt as URIs.
			if (m_type == AttachmentType.IMAGE || m_type == AttachmentType.VIDEO) {
				if (HyperPath.isURL(path)) {
					m_hyperPath = new HyperPath(path, URI.class);
				} else {
					m_hyperPath = new HyperPath(path, Path.class);
				}
			} else {
				m_hyperPath = new HyperPath(path, URI.class);
			}
			// getJsonString gives null for an absent key, so a missing caption keeps the current
			// value.
			if (from.getJsonString("caption") != null) {
				m_caption = from.getString("caption");
			}
			return true;
		} catch (final Exception e) {
			Rvlog.logger.error(e.getMessage());
		}
		return false;
	}

	/**
	 * If readJSON fails before assigning, path and type stay null and the caption stays empty.
	 */
	public Attachment(final JsonObject from) {
		readJSON(from);
	}

	public static AttachmentType getPathType(final String path) {
		if (RvUtil.isNullOrEmpty(path)) {
			return AttachmentType.UNKNOWN;
		}
		if (new IRvFileExt.RvFileExt("mp4").isFileExtension(path)) {
			return AttachmentType.VIDEO;
		} else {
			if (new FileNameExtensionFilter("Image", "bmp", "jpg", "jpeg", "png").accept(new File(path))) {
				return AttachmentType.IMAGE;
			} else {
				if (HyperPath.toValidUrl(path) != null) {
					return AttachmentType.URL;
				}
			}
		}
		return AttachmentType.UNKNOWN;
	}

}

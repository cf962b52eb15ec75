/*
 * Keeps an ordered list of Attachment objects together with a document version string. It
 * serializes them as one JSON object holding the version and a "paths" array of per-attachment
 * objects. exportAttachedFiles creates the parent directories and then writes that JSON to a file.
 * The accessors give index-checked access and a first-match search by attachment type.
 */
package io.files;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.swing.filechooser.FileNameExtensionFilter;

import rv3D.NotNull;

import search.IJsonIO;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

public class Attachments implements IJsonIO {

	/**
	 * The version stamped on instances created without an explicit one.
	 */
	public static final String CURRENT_ATTACHMENTS_VERSION = "1.0";

	/**
	 * @return success
	 */
	public static boolean exportAttachedFiles(final Path filePath, final Attachments attachments) {
		// Parent folders must exist before writing; false is returned when that step or the write
		// fails.
		try {
			if (RvUtilFile.ensurePathToFileExists(filePath)) {
				return RvUtilParsing.writeJson(filePath, attachments);
			}
		} catch (final IOException e1) {
			Rvlog.logger.error(e1.getMessage());
		}
		return false;
	}

	/**
	 * The same extensions that Attachment.getPathType maps to IMAGE or VIDEO, for file choosers.
	 */
	public static final FileNameExtensionFilter IMAGE_AND_VIDEO = new FileNameExtensionFilter("Image & Video",
			"bmp", "jpg", "jpeg", "png", "mp4");

	private String		  m_version;
	/**
	 * This is the caller's list itself, and getPaths hands out the same instance, so edits on
	 * either side are shared.
	 */
	private final List<Attachment> m_attachments;

	public Attachments() {
		this(new ArrayList<>(), CURRENT_ATTACHMENTS_VERSION);
	}

	public Attachments(@NotNull final List<Attachment> paths) {
		this(paths, CURRENT_ATTACHMENTS_VERSION);
	}

	public Attachments(@NotNull final List<Attachment> paths, final String version) {
		m_attachments = paths;
		m_version = version;
	}

	public String getVersion() {
		return m_version;
	}

	public void setVersion(final String m_version) {
		this.m_version = m_version;
	}

	public List<Attachment> getPaths() {
		return m_attachments;
	}

	public int getNbAttachments() {
		return m_attachments.size();
	}

	@Override
	public boolean writeJSON(final JsonObjectBuilder into) {
		// mediaPaths array
		final JsonArrayBuilder mediaPathsArrayBuilder = Json.createArrayBuilder();
		// Entries whose own writeJSON fails are skipped, so the array can be shorter than the list
		// and the indexes no longer line up.
		for (final Attachment attachment : m_attachments) {
			final JsonObjectBuilder subObject = Json.createObjectBuilder();
			if (attachment.writeJSON(subObject)) {
				mediaPathsArrayBuilder.add(subObject);
			}
		}

		into.add("mysurvey_document_version", m_version).//
				add("paths", mediaPathsArrayBuilder.build());
		return true;
	}

	@Override
	public boolean readJSON(final JsonObject from) {
		// A missing key makes getString throw, and nothing here catches it. Entries are appended
		// without clearing, so reading twice duplicates them.
		m_version = from.getString("mysurvey_document_version");
		final JsonArray pathsArray = from.getJsonArray("paths");
		for (final JsonObject pathObject : pathsArray.getValuesAs(JsonObject.class)) {
			// An entry that fails to parse is still added, with null path and type.
			final Attachment mp = new Attachment(pathObject);
			m_attachments.add(mp);
		}
		return true;
	}

	public void addAttachment(final Attachment att) {
		if (att == null) return;
		m_attachments.add(att);
	}

	public boolean removeAttachedFile(final int index) {

		// Valid indexes run from 0 to size minus 1. With three items, index 3 or -1 returns false
		// and the list is not changed.
		if (index >= 0 && m_attachments.size() > index) {
			m_attachments.remove(index);
			return true;
		}
		return false;
	}

	public Attachment getAttachment(final int index) {
		if (index >= 0 && m_attachments.size() > index) return m_attachments.get(index);
		return null;
	}

	public Attachment getFirstAttachment(final Attachment.AttachmentType... types) {
		// Returns null when there are no attachments or no requested types.
		if (RvUtil.isNullOrEmpty(m_attachments) || RvUtil.isNullOrEmpty(types)) return null;
		// The search follows list order, not the order of the types. Given types VIDEO, IMAGE and
		// a list URL, IMAGE, VIDEO, the IMAGE item is returned.
		final Predicate<? super Attachment> predicate = att -> Arrays.asList(types).contains(att.getType());
		final Optional<Attachment> attachment = m_attachments.stream().filter(predicate).findFirst();
		if (attachment.isEmpty()) return null;
		return attachment.get();
	}
}

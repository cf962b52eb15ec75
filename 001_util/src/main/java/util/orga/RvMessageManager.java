/*
 * Collects text messages grouped under string category keys, then returns them as strings, lists,
 * counts or key/message pairs, or prints them to a file. Messages are stored with logMessage in a
 * synchronized map whose per-key lists are copy-on-write, so a list can be read while other
 * threads append to it. A key with no messages reads as the shared immutable EMPTY list. Category
 * order in every output follows HashMap iteration and is not fixed.
 */
package util.orga;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

import notifications.NotificationsUtil;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class RvMessageManager {

    /**
     * Both keys are evaluated once when the class initializes and are then used as ordinary
     * category names.
     */
    public final static String KEY_STATISTIQUES = new RvTranslation("RvMessageManager.ttc.keystats").toString();
    public final static String KEY_RULES = new RvTranslation("RvMessageManager.ttc.keyrules").toString();

    /**
     * List.of() is immutable, so a caller that gets this list for an absent key cannot add to it.
     */
    private final static List<String> EMPTY = List.of();

    /**
     * The constructor wraps this map with Collections.synchronizedMap, so single map calls and its
     * forEach run under the map's own lock.
     */
    @NotNull
    private final Map<String, List<String>> manager;



    public int nbCategories() {
        return manager.size();
    }

    public boolean isEmpty() {
        return manager.isEmpty() ;
    }

    private boolean verbose = false;

    public void setVerbose(boolean b) {
        this.verbose = b;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public RvMessageManager() {
        manager = Collections.synchronizedMap(new HashMap<>() );
    }

    /**
     * A null key or message is dropped without any error. The message is stored before the
     * optional debug echo to the console.
     */
    public synchronized void logMessage(String key, final String msg, final boolean bAlsoLogInConsole) {
        if ((key == null) || (msg == null)) {
            return;
        }
        logMessage(key, msg);
        if (bAlsoLogInConsole) {
            Rvlog.logger.debug(String.valueOf(key) + ": " + msg);
        }
    }

    /**
     * This overload has no null check, so a null key creates a category of its own and a null
     * message is stored.
     */
    public synchronized void logMessage(final String key, final String msg) {
        manager.computeIfAbsent(key, this::createList).add(msg);
    }

    /**
     * Each category gets its own CopyOnWriteArrayList, so iterating a list works on a snapshot
     * even while messages are appended.
     */
    private List<String> createList(final String key) {
        return new CopyOnWriteArrayList<>();
    }

    public String getMessagesAsString(final String key) {
        return String.join("\n", manager.getOrDefault(key, EMPTY));
    }

    /**
     * Categories are separated by a blank line, and a category with a null key is left out. For
     * example, key "A" holding "x" and "y" gives "A :\nx\ny".
     */
    public String getAllMessagesAsString() {
        final StringBuilder globalRes= new StringBuilder();
        manager.forEach((key, list) -> {
            if (key != null) {
                final String str = String.join("\n", list);
                if (globalRes.length() != 0) {
                    globalRes.append("\n\n");
                }
                globalRes.append(key + " :\n");
                globalRes.append(str);
            }
        });
        return globalRes.toString();
    }

    @NotNull
    public List<String> getAllMessages() {
        // A new list is built from every category's messages, taken one category after another.
        final List<String> globalRes = new ArrayList<>();
        manager.forEach( (key, list) -> globalRes.addAll(list));
        return globalRes;
    }

    /**
     * For a known key this returns the stored list itself, not a copy, so later appends are
     * visible through it.
     */
    @NotNull
    public List<String> getMessages(@Nullable final String sKey) {
        return manager.getOrDefault(sKey, EMPTY);
    }

    @NotNull
    public int numMessages(@Nullable final String sKey) {
        return getMessages(sKey).size();
    }

    public boolean hasMessages(@Nullable final String sKey) {
        return (numMessages(sKey) > 0);
    }

    /**
     * In HTML mode, prefix "- ", key "K" and messages "a" and "b" give "<p><b>- K :</b></p><p>-
     * a</p><p>- b</p>". The joining collector puts firstLine before the first message, interLine
     * between messages and lastLine after the last one.
     */
    public String getAllMessagesAsString(final String pfx, final boolean bIsHTML) {
        if (manager.isEmpty()) {
            return "";
        }
        final String prefix = RvUtil.defaultIfNull(pfx, "");
        final String firstLine = bIsHTML ? "<p>" + prefix   : prefix;
        final String lastLine  = bIsHTML ? "</p>"           : "";
        final String interLine = (bIsHTML ? "</p><p>" : "\n") + prefix;
        final String interKey  = bIsHTML ? "<p></p><p></p>" : "\n\n";

        final StringBuilder sb = new StringBuilder();
            manager.forEach((key, list) -> {
                if (!sb.isEmpty()) {
                    sb.append(interKey);
                }
                if (bIsHTML) {
                    sb.append("<p><b>").append(prefix).append(key).append(" :</b></p>");
                } else {
                    // In text mode, the key gets its own line before the messages,
                    // e.g. prefix "> ", key "K" and message "m" give "> K :\n> m".
                    sb.append(prefix).append(key).append(" :\n");
                }
                final String str = list.stream().collect(Collectors.joining(interLine, firstLine, lastLine));
                sb.append(str);
            });

        return sb.toString();
    }

    public void clear() {
        manager.clear();
    }

    /**
     * The method returns false only when an IOException escapes, for example when the file cannot
     * be opened. PrintWriter itself does not throw on write errors.
     */
    public boolean writeAllKeys(final String filename) {
        try (final FileWriter outFile = new FileWriter(filename)) {
            try (final PrintWriter out = new PrintWriter(outFile)) {
                return writeAll(out);
            }
        } catch (final IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * Four categories are written in a fixed order: info, error, rules, then statistics. Absent or
     * empty categories produce no output.
     */
    public boolean writeDefinedKeys(final String filename) {
        boolean success = false;

        try (final FileWriter outFile = new FileWriter(filename)) {
            try (final PrintWriter out = new PrintWriter(outFile)) {
                success = write(out, NotificationsUtil.MessType.INFO.getKey());

                if (success) {
                    success = write(out, NotificationsUtil.MessType.ERROR.getKey());
                }

                if (success) {
                    success = write(out, KEY_RULES);
                }

                if (success) {
                    success = write(out, KEY_STATISTIQUES);
                }

            }
        } catch (final IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }

        return success;
    }

    private boolean write(final PrintWriter out, @NotNull final String key) {
        write(out, key, getMessages(key));
        return true;
    }

    /**
     * The caller owns the writer, which is neither flushed nor closed here.
     */
    public boolean writeAll(final PrintWriter out) {
        manager.forEach((key, list) -> write(out, key, list));
        return true;
    }

    /**
     * Each non-empty category is printed as a "key :" line, then one line per message, then a
     * blank line.
     */
    private void write(final PrintWriter out, final String key, final List<String> list) {
        if (!list.isEmpty()) {
            out.println(key + " :");
            list.forEach(out::println);
            out.println("");
        }
    }

    /**
     * The category entries are copied under the synchronized map's lock. Each category list is a
     * copy-on-write snapshot, and categories added later are not included.
     */
    public Stream<Pair<String, String>> flattened() {
        final List<Map.Entry<String, List<String>>> entries;
        synchronized (manager) {
            entries = new ArrayList<>(manager.entrySet());
        }
        // Each pair holds the category key and one message, and messages keep their insertion
        // order within a category.
        return entries.stream().flatMap(
                globalEntry -> {
                    final String key = globalEntry.getKey();
                    return globalEntry.getValue().stream().map(s -> new Pair<>(key, s));
                }
        );
    }



}

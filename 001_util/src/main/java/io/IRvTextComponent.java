/*
 * Joins Supplier<String> and Consumer<String>, so one object both yields and accepts a string.
 */
package io;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface IRvTextComponent extends Supplier<String>, Consumer<String> { }

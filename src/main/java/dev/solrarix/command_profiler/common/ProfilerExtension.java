/*
 * Global registry of named boolean switches, kept in registration order, each pairing a setter and
 * a getter supplied by its owner. register adds a configurable switch with a default.
 * registerMarker and registerDynamicMarker add read-only entries whose setter does nothing and
 * whose configurable flag is false, so ProfilerSettings neither saves nor resets them. Ids must be
 * unique across all three kinds.
 */
package dev.solrarix.command_profiler.common;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class ProfilerExtension {
  private static final ArrayList<ProfilerExtension> EXTENSIONS = new ArrayList<>();

  private final String id;
  private final BooleanConsumer setter;
  private final BooleanSupplier getter;
  private final boolean defaultValue;
  private final boolean configurable;

  private ProfilerExtension(String id, BooleanConsumer setter, BooleanSupplier getter, boolean defaultValue, boolean configurable) {
    this.id = Objects.requireNonNull(id);
    this.setter = Objects.requireNonNull(setter);
    this.getter = Objects.requireNonNull(getter);
    this.defaultValue = defaultValue;
    this.configurable = configurable;
  }

  /**
   * The instance is built before the duplicate scan, so a null argument throws
   * NullPointerException even when the id is a duplicate; a duplicate id throws
   * IllegalArgumentException and nothing is added.
   */
  public static void register(String id, boolean defaultValue, BooleanConsumer setter, BooleanSupplier getter) {
    ProfilerExtension ext = new ProfilerExtension(id, setter, getter, defaultValue, true);
    for (ProfilerExtension e : EXTENSIONS) {
      if(e.id.equals(id)) {
        throw new IllegalArgumentException("Duplicate extension id '" + id + "'");
      }
    }
    EXTENSIONS.add(ext);
  }

  /**
   * The getter always returns the value given here, which also serves as the default.
   */
  public static void registerMarker(String id, boolean value) {
    ProfilerExtension ext = new ProfilerExtension(id, x -> {}, () -> value, value, false);
    for (ProfilerExtension e : EXTENSIONS) {
      if(e.id.equals(id)) {
        throw new IllegalArgumentException("Duplicate extension id '" + id + "'");
      }
    }
    EXTENSIONS.add(ext);
  }

  /**
   * The getter is queried live on each get, and the reported default is false.
   */
  public static void registerDynamicMarker(String id, BooleanSupplier getter) {
    ProfilerExtension ext = new ProfilerExtension(id, x -> {}, getter, false, false);
    for (ProfilerExtension e : EXTENSIONS) {
      if(e.id.equals(id)) {
        throw new IllegalArgumentException("Duplicate extension id '" + id + "'");
      }
    }
    EXTENSIONS.add(ext);
  }

  /**
   * Returns a fresh array in registration order; changing it does not touch the registry.
   */
  public static ProfilerExtension[] extensions() {
    return EXTENSIONS.toArray(new ProfilerExtension[0]);
  }

  public String id() {
    return id;
  }

  public void set(boolean value) {
    setter.accept(value);
  }

  public boolean get() {
    return getter.getAsBoolean();
  }

  public boolean defaultValue() {
    return defaultValue;
  }

  public boolean configurable() {
    return configurable;
  }
}

/*
 * Two export format choices, BYTES and JSON, with no behaviour attached here.
 */
package dev.solrarix.command_profiler.common;

public enum ExportType {
  BYTES,

  JSON
}

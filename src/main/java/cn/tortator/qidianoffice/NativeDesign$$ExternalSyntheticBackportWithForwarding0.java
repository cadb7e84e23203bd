/*
 * Empty final class with no fields, constructors or methods.
 */
package cn.tortator.qidianoffice;

public final class NativeDesign$$ExternalSyntheticBackportWithForwarding0 {
}

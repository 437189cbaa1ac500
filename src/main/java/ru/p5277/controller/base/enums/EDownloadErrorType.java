/*
 * Two download error kinds, with no ids or lookup map.
 */
package ru.p5277.controller.base.enums;

public enum EDownloadErrorType {
    TRANSIENT,
    FATAL
}

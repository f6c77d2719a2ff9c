// Stand-in for the host platform (kd.bos), not the platform itself: only what the plug-ins call. See README.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}

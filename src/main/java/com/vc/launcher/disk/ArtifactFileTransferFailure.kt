/*
 * Wraps a throwable; Exception(cause) takes its message from cause.toString().
 */
package com.vc.launcher.disk

class ArtifactFileTransferFailure(cause: Throwable) : Exception(cause)

/*
 * Enumerates two pending file request kinds: document and video.
 */
package com.example.fadada_h5_auth

internal enum class PendingFileRequestType {
  DOCUMENT,
  VIDEO,
}

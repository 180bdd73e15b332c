package io.eltavan.imageloader

/** Default byte budget of the in-memory image cache on this platform. */
internal expect fun defaultMemoryCacheBudget(): Long

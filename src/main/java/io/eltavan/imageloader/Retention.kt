package io.eltavan.imageloader

/** How a loaded image is retained: persistently, in memory only, or not at all. */
enum class Retention { Persistent, Memory, None }

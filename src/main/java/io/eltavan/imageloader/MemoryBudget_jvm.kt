package io.eltavan.imageloader

import java.lang.management.ManagementFactory
import javax.management.JMException
import javax.management.ObjectName

/** 1/128 of physical memory, clamped to [16 MiB, 30 MiB]; 30 MiB when the physical size is unknown. */
internal actual fun defaultMemoryCacheBudget(): Long {
    // E.g. 4 GiB / 128 = 32 MiB → clamped to 30 MiB; 1 GiB → 8 MiB → raised to 16 MiB.
    val physical = physicalMemoryBytes() ?: return DESKTOP_MAX_BUDGET
    return (physical / 128).coerceIn(
        DESKTOP_MIN_BUDGET,
        DESKTOP_MAX_BUDGET,
    )
}

private const val DESKTOP_MIN_BUDGET = 16L shl 20
private const val DESKTOP_MAX_BUDGET = 30L shl 20

/** Total physical memory in bytes, read over JMX; null when unavailable. */
private fun physicalMemoryBytes(): Long? =
    try {
        ManagementFactory.getPlatformMBeanServer()
            .getAttribute(ObjectName("java.lang:type=OperatingSystem"), "TotalMemorySize")
            // A missing attribute throws a JMException subtype and yields null; a non-Long value
            // also yields null.
            as? Long
    } catch (_: JMException) {
        null
    }

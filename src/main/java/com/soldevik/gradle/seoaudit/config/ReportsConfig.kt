/*
 * Selects the report formats, all three on by default, and holds the output directory shared by
 * the audit tasks.
 */
package com.soldevik.gradle.seoaudit.config

import javax.inject.Inject
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class ReportsConfig @Inject constructor(objects: ObjectFactory) {
    val html: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val json: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val xml: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    /**
     * No convention is set here; the plugin supplies reports/seo-audit under the build directory.
     */
    val outputDirectory: DirectoryProperty = objects.directoryProperty()
}

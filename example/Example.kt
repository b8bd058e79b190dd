/**
 * The example's start: does Gradle's part and no more. It applies
 * example/build.gradle to a project made by Gradle's ProjectBuilder,
 * sets each -Pname=value as a project property, gives --option=value
 * to the task named just before it, and runs the tasks in order.
 */
package com.soldevik.gradle.seoaudit.example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.tasks.options.Option
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    val project = ProjectBuilder.builder()
        .withProjectDir(File("example"))
        .withGradleUserHomeDir(File("target/example-gradle-home"))
        .build()
    for (arg in args.filter { it.startsWith("-P") }) {
        val (name, value) = (arg.removePrefix("-P").split("=", limit = 2) + "").take(2)
        project.extensions.extraProperties.set(name, value)
    }
    try {
        project.apply(mapOf("from" to "build.gradle"))
        val tasks = mutableListOf<Task>()
        for (arg in args.filterNot { it.startsWith("-P") }) {
            if (arg.startsWith("--")) {
                val (name, value) = arg.removePrefix("--").split("=", limit = 2)
                val task = tasks.last()
                task.javaClass.methods.first { it.getAnnotation(Option::class.java)?.option == name }.invoke(task, value)
            } else {
                tasks.add(project.tasks.getByName(arg))
            }
        }
        for (task in tasks) {
            task.actions.forEach { it.execute(task) }
        }
    } catch (e: GradleException) {
        System.err.println("FAILURE: ${e.message}")
        exitProcess(1)
    }
    // Gradle's service threads would keep the JVM alive
    exitProcess(0)
}

/*
 * Maps each deployment environment to the lowercase string value it carries.
 */
package com.lorrovia.previewapp

enum class Environment(val env: String) {
    PRODUCTION("production"), STAGING("staging")
}

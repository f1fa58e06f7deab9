// Stand-in for the key-storage host's PluginProperty annotation: marks a field the host sets.
package com.dtolabs.bradaria.plugins.descriptions

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface PluginProperty {
    String title()
    String description()
}

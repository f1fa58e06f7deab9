// Stand-in for the key-storage host's Plugin annotation: names the service and the plug-in.
package com.dtolabs.bradaria.core.plugins

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

@Retention(RetentionPolicy.RUNTIME)
@interface Plugin {
    String service()
    String name()
}

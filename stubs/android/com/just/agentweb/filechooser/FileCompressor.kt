/* Stand-in for AgentWeb's FileCompressor: the engine that the file chooser hands picks to. */
package com.just.agentweb.filechooser

import android.net.Uri
import android.webkit.ValueCallback

class FileCompressor {
    interface FileCompressEngine {
        fun compressFile(type: String, uri: Array<Uri>?, callback: ValueCallback<Array<Uri>>)
    }
}

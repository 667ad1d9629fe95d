// Stand-in for the esafirm image picker's return modes (see ImagePicker): ALL returns once an
// image is picked.
package com.esafirm.imagepicker.features

enum class ReturnMode {
    ALL
}

// Stand-in for the esafirm image picker's picked image (see ImagePicker): its file path.
package com.esafirm.imagepicker.model

class Image(val path: String)

package com.ixrerex.commons.camera

/** The camera preview: the size of its frames ([preview]) and of the view showing them ([surface]). */
class PreviewProperties(var preview: Size = Size(0, 0), var surface: Size = Size(0, 0))

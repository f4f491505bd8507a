package ixrerex.docfinder

import android.graphics.Bitmap

import com.ixrerex.commons.log.Log
import com.ixrerex.core.cdn.CDNEncryptedEntry

import org.json.JSONObject
import org.tensorflow.lite.support.metadata.MetadataExtractor

/**
 * Classifier for the document classification model that determines what kind of document
 * is captured and scanned by the SDK.
 */
internal class DocumentClassifier @Throws(Exception::class) constructor(
    cdnEncryptedEntry: CDNEncryptedEntry,
    numThreads: Int,
    inputWidth: Int = 224,
    inputHeight: Int = 224,
    timeout: Long
) : Classifier(
    cdnEncryptedEntry = cdnEncryptedEntry,
    numThreads = numThreads,
    inputWidth = inputWidth,
    inputHeight = inputHeight,
    timeout = timeout
) {
    /** Hashmap to store all outputs of the model's output layers */
    private var outputBuffers = mutableMapOf<Int, Any>()

    /** Ordered list of the models' prediction labels */
    private val labelsByName: MutableMap<String, Array<String>> = mutableMapOf()

    /** Ordered hashmap containing all thresholds provided by the model */
    private val thresholds: MutableMap<String, Float> = mutableMapOf()

    val task: Task = Task.CLASSIFICATION

    /**
     * Interpreter output tensors are matched to signature names by tensor name. This makes
     * realOutputLayerNames follow tensor index order, and the insertion order of labelsByName
     * follows from it. outputBuffers key i must equal the tensor index of the i-th category, which
     * holds when every output has a label file.
     */
    init {
        //Get the model's output layer names
        val outputLayerNames = interpreter?.getSignatureOutputs(SIGNATURE_ADAPTER_SERVING) ?: arrayOf()

        //Get output Layers
        val outputLayers = outputLayerNames.map {
            interpreter?.getOutputTensorFromSignature(it, SIGNATURE_ADAPTER_SERVING)
        }

        //Pair each output layer name with its layer
        val outputLayerNamesWithAssociatedFiles = outputLayerNames.zip(outputLayers)

        //get all real output layers' names
        val realOutputLayerNames = mutableListOf<String>()
        // With no interpreter, the loop runs zero times, and no categories or buffers are created.
        for (i in 0 until (interpreter?.outputTensorCount ?: 0)) {
            val layer = interpreter?.getOutputTensor(i)
            //Get the corresponding real layer name from the mapping
            val layerName = outputLayerNamesWithAssociatedFiles.firstOrNull { layer?.name() == it.second?.name() }?.first

            //If there is a layer, add the name to a list
            layerName?.let { realOutputLayerNames.add(it) }
        }

        //Extract metadata
        val metadataExtractor = MetadataExtractor(modelBuffer)
        // Without metadata, labelsByName stays empty, so classify returns an empty map.
        if (metadataExtractor.hasMetadata()) {
            //Fill label arrays
            for (outputLayerName in realOutputLayerNames) {
                // Find label file whose name contains the output layer name in the model metadata
                val labelFileName = metadataExtractor.associatedFileNames.firstOrNull { it.contains(outputLayerName) }

                // Takes the first associated file whose name contains the layer name. Text is
                // trimmed and split on runs of CR/LF, so blank lines yield no extra labels.
                if (!labelFileName.isNullOrEmpty()) {
                    // fill label array
                    labelsByName[outputLayerName] = String(metadataExtractor.getAssociatedFile(labelFileName).readBytes()).trim().split(Regex("[\r\n]+")).toTypedArray()
                }
            }

            //Find threshold file
            val thresholdFileContent = metadataExtractor.associatedFileNames.firstOrNull { it.contains("threshold") }?.let {
                // With no threshold file the content is "{}", so every threshold defaults to 0.
                if (it.isNotEmpty()) String(metadataExtractor.getAssociatedFile(it).readBytes()) else "{}"
            } ?: "{}"

            //Parse the JSON-Content of the threshold file
            val thresholdJSON = JSONObject(
                thresholdFileContent
            )

            //the threshold json should contain an entry named "sdk" with an object containing
            //one threshold for each category in the labels
            val sdkJSON = thresholdJSON.optJSONObject("sdk") ?: JSONObject()

            //Fill thresholds by category
            for (label in labelsByName.keys) {
                // Category "type" reads "type_op_threshold". A missing value gives 0, and a whole
                // number counts as well as a decimal one.
                thresholds[label] = sdkJSON.optDouble("${label}_op_threshold", 0.0).toFloat()
            }
        } else {
            Log.d(TAG, "Extractor doesn't have metadata")
        }

        //Prepare one output buffer per label category
        labelsByName.values.toTypedArray().forEachIndexed { index, labels ->
            outputBuffers[index] = arrayOf(FloatArray(labels.size))
        }
    }

    /**
     * Classifies the content of a given bitmap.
     *
     * @param bitmap The bitmap to be classified.
     * @return Map of [DocumentClassifierResult]s representing the classification results.
     */
    fun classify(bitmap: Bitmap): Map<String, DocumentClassifierResult> {
        // Load bitmap for classification
        loadBitmap(bitmap)

        // Run classifier on bitmap
        val startTime = System.currentTimeMillis()
        // Inference fills outputBuffers in place, and getResults reads from those same arrays.
        runInference()
        val endTime = System.currentTimeMillis()

        Log.v(TAG, "Running inference took ${endTime - startTime}ms")

        return getResults()
    }

    /**
     * Gets the highest score of a given category
     */
    fun getConfidence(category: String): Float = getScores(category).max()

    /** Gets the category with the highest score of a given category */
    fun getLabel(category: String): String {
        val scores = getScores(category)
        // Ties resolve to the lowest index. Empty scores never invoke the lambda and yield "-"
        // without calling max(), which would throw on an empty array.
        return scores.indexOfFirst { it == getConfidence(category) }.let {
            if (it >= 0) {
                labelsByName[category]?.get(it) ?: "-"
            } else {
                "-"
            }
        }
    }

    /**
     * The category's position in labelsByName is its outputBuffers key.
     */
    fun getScores(category: String): FloatArray {
        val catIndex = labelsByName.keys.indexOfFirst { it == category }
        if (catIndex < 0) return EMPTY_FLOATS

        // Return precomputed scores array if they are initialized
        return if (outputBuffers.size > catIndex) (outputBuffers[catIndex] as? Array<FloatArray>)?.firstOrNull()
            ?: EMPTY_FLOATS else EMPTY_FLOATS

    }

    /**
     * Checks if a given category is above the set threshold
     */
    fun isAboveThreshold(category: String): Boolean = getConfidence(category) > (thresholds[category] ?: 0f)

    /**
     * Returns results by category
     */
    fun getResults(): Map<String, DocumentClassifierResult> = labelsByName.entries.associate {
        it.key to DocumentClassifierResult(
            label = getLabel(it.key),
            index = getScores(it.key).indexOfFirst { score -> score == getConfidence(it.key) },
            confidence = getConfidence(it.key),
            aboveThreshold = isAboveThreshold(it.key)
        )
    }

    /**
     * Runs the inference call
     */
    fun runInference() {
        // Only IllegalArgumentException is caught. On that failure the buffers keep the previous
        // run's scores, or zeros before the first run.
        try {
            //Run model on input data
            interpreter?.runForMultipleInputsOutputs(arrayOf(inputBuffer()), outputBuffers)
            //Log label, confidence of model prediction and result
            for (category in labelsByName.keys) {
                // Logs every category after each inference.
                Log.w(TAG, "$category: ${getLabel(category)}; conf: ${getConfidence(category)}")
            }
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Error on running inference", e)
        }
    }

    companion object {
        private const val TAG = "DocumentClassifier"

        /** Model adapter serving signature key*/
        private const val SIGNATURE_ADAPTER_SERVING = "serving_default"

        /** empty array */
        internal val EMPTY_FLOATS = floatArrayOf()
    }
}

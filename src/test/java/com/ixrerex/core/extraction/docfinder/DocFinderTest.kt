/*
 * Runs the DocFinder plugin end to end against a local CdnServer serving two TFLite models that
 * the companion object generates. setUp writes the corner and classifier models into a temporary
 * folder, points the Controller's settings at the server and lowers the frame-rate threshold.
 * client() then preloads the models, checks that the plugin is usable and returns a subscribed,
 * configured and initialised extraction client. frame() draws a card on a dark table, and
 * feedUntil feeds such frames while advancing the main looper's clock. This lets the tests observe
 * the guidance states, the shot, the classifier's analytics, the low-frame-rate fallback and a
 * missing model in updates and results.
 */
package com.ixrerex.core.extraction.docfinder

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import com.google.flatbuffers.FlatBufferBuilder
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.Controller
import com.ixrerex.core.MobileContext
import com.ixrerex.core.data.ScanMode
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.models.ExtractionModeModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.enums.IxrerexDataCenter
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.tensorflow.lite.schema.Buffer
import org.tensorflow.lite.schema.Model
import org.tensorflow.lite.schema.SignatureDef
import org.tensorflow.lite.schema.SubGraph
import org.tensorflow.lite.schema.Tensor
import org.tensorflow.lite.schema.TensorMap
import org.tensorflow.lite.schema.Metadata
import org.tensorflow.lite.support.metadata.schema.ModelMetadata
import org.tensorflow.lite.support.metadata.schema.SubGraphMetadata
import org.tensorflow.lite.support.metadata.schema.TensorMetadata
import com.ixrerex.analytics.Analytics
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import com.ixrerex.core.cdn.CDNFeatureModel
import ixrerex.docfinder.Classifier
import ixrerex.docfinder.DocumentClassifier
import servers.CdnServer

/** Document capture through the DocFinder plugin: its model from the CDN, corner guidance per frame, the shot. */
@RunWith(RobolectricTestRunner::class)
class DocFinderTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var cdn: CdnServer
    private lateinit var folder: File
    private lateinit var controller: Controller
    private val plugin = DocFinderPlugin()
    /**
     * Copy-on-write lists, so the test can iterate them while callbacks add to them.
     */
    private val updates = CopyOnWriteArrayList<ExtractionUpdateInterface<*>>()
    private val results = CopyOnWriteArrayList<StaticModel>()
    /**
     * The part being scanned; the same object is expected back as the result of the shot.
     */
    private val model = ScanPartModel(IxrerexCredentialPart.FRONT, ScanMode.DOCFINDER)

    @Before
    fun setUp() {
        folder = Files.createTempDirectory("cdn").toFile()
        // The corner model has one output of size 8.
        File(folder, DocFinderPlugin.CORNER_DETECTION_MODEL).writeBytes(model(mapOf("corners" to 8)))
        // The classifier has two outputs, of 3 and 2 entries, matching the three type labels and
        // the two side labels; the side labels use CRLF line ends.
        File(folder, DocFinderPlugin.CLASSIFIER_MODEL).writeBytes(model(mapOf("doc_type" to 3, "doc_side" to 2), mapOf(
            "labels_doc_type.txt" to "passport\nid_card\ndriving_license\n", "labels_doc_side.txt" to "front\r\nback",
            "thresholds.json" to """{"sdk":{"doc_type_op_threshold":0.5,"doc_side_op_threshold":0.9}}""")))
        cdn = CdnServer(folder)
        System.setProperty("ixrerex.backend.eu", "https://localhost:1/")
        controller = Controller(app, "token", IxrerexDataCenter.EU)
        controller.dataManager[SettingsModel::class.java].apply {
            // this@DocFinderTest is needed because inside apply, cdn names the settings' own cdn
            // property.
            cdn = this@DocFinderTest.cdn.baseUrl()
            // A threshold of 1 frame per second keeps the normal tests from falling back; the
            // slow-camera test raises it.
            docFinderFrameRateThreshold = 1
            // Analytics is enabled so the classifier's verdict can be read from Analytics.events.
            isAnalyticsEnabled = true
        }
    }

    @After
    fun tearDown() = cdn.close()

    private fun client(): ExtractionClient {
        // preload fetches the models from the CDN; isUsable is only checked after it.
        plugin.preload(controller)
        assertTrue(plugin.isUsable(controller, model))
        return plugin.getExtractionClient(MobileContext(app)).apply {
            // Subscribing before init means updates raised during init are seen too.
            subscribe(object : SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel> {
                override fun onUpdate(update: ExtractionUpdateInterface<*>) {
                    updates.add(update)
                }
                override fun onResult(result: StaticModel) {
                    results.add(result)
                }
                override fun onError(error: Throwable) {}
            })
            configure(controller.dataManager, model)
            // Preview and frames are both 800 x 800 and the extraction area is the whole frame, so
            // reported corners are in frame coordinates.
            previewProperties = PreviewProperties(Size(800, 800), Size(800, 800))
            extractionArea = Rect(0, 0, 800, 800)
            init()
        }
    }

    /** A camera frame: a light card of the given size (and tilt of its bottom edge) on a dark table. */
    private fun frame(width: Int, height: Int, skew: Float = 0f): ImageSource {
        // The card is centred: frame(560, 360) puts its top left at (120, 220), where the corner
        // check expects it.
        val left = (800 - width) / 2f
        val top = (800 - height) / 2f
        // Corners run top left, top right, bottom right, bottom left; skew moves only the bottom
        // edge to the right.
        val corners = floatArrayOf(left, top, left + width, top, left + width + skew, top + height, left + skew, top + height)
        val pixels = IntArray(800 * 800) { i ->
            val x = i % 800 + 0.5f
            val y = i / 800 + 0.5f
            // inside when on the right of every edge, going clockwise
            val inside = width > 0 && (0 until 4).all { k ->
                val ax = corners[2 * k]
                val ay = corners[2 * k + 1]
                // (2k + 2) % 8 wraps the last edge back to the first corner.
                val bx = corners[(2 * k + 2) % 8]
                val by = corners[(2 * k + 3) % 8]
                (bx - ax) * (y - ay) - (by - ay) * (x - ax) >= 0
            }
            // Light card pixels, dark table elsewhere; with width 0 the whole frame is table.
            if (inside) Color.rgb(235, 230, 220) else Color.rgb(30, 30, 40)
        }
        return ImageSource(Bitmap.createBitmap(pixels, 800, 800, Bitmap.Config.ARGB_8888))
    }

    /** Feeds the frame every [stepMs] of device time until the condition holds. */
    private fun feedUntil(client: ExtractionClient, stepMs: Long = 200, frame: () -> ImageSource, condition: () -> Boolean) {
        // A 20-second wall-clock cap; on timeout the message lists the states seen so far.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; updates ${updates.map { it.state }}" }
            client.feed(frame(), Frame.MetaData())
            // Short real sleeps with idling let work posted back to the main looper run before the
            // clock moves.
            repeat(5) {
                Thread.sleep(5)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Device time then advances by stepMs, so the plugin sees one frame per stepMs: 200 ms
            // gives five frames a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        }
    }

    private fun states() = updates.map { it.state }

    @Test
    fun guidesTheUserAndTakesTheShotOfAStillDocument() {
        val client = client()
        // No card asks for centring, a 300 x 190 card for moving closer, and a 560 x 360 card with
        // its bottom edge shifted 60 px for holding straight.
        feedUntil(client, frame = { frame(0, 0) }) { ExtractionUpdateState.centerId in states() }
        feedUntil(client, frame = { frame(300, 190) }) { ExtractionUpdateState.moveCloser in states() }
        feedUntil(client, frame = { frame(560, 360, skew = 60f) }) { ExtractionUpdateState.holdStraight in states() }
        // Clearing keeps only the still document's updates for the checks below.
        updates.clear()

        feedUntil(client, frame = { frame(560, 360) }) { results.isNotEmpty() }
        val states = states()
        assertTrue(states.toString(), states.indexOf(ExtractionUpdateState.holdStill) < states.indexOf(ExtractionUpdateState.shotTaken))
        // The first points update carries four corners, and the top left must lie within 8 px of
        // (120, 220).
        val corners = updates.first { it.state == ExtractionUpdateState.points }.data as List<*>
        assertEquals(4, corners.size)
        val topLeft = corners[0] as android.graphics.PointF
        assertEquals(120f, topLeft.x, 8f)
        assertEquals(220f, topLeft.y, 8f)
        // the dewarped document, with its margin, is saved and the configured model is the result
        val saved = updates.last { it.state == ExtractionUpdateState.saveImage }.data as Bitmap
        // The saved image's centre has the card's colour, and a width above 560 shows the margin
        // added around the card.
        assertEquals(Color.rgb(235, 230, 220), saved.getPixel(saved.width / 2, saved.height / 2))
        assertTrue(saved.width > 560)
        assertEquals(model, results.single())
        // the classifier's verdict on the shot goes to analytics: two thirds light (the card in its margin), so the last label of each
        val classified = Analytics.events.last { it.name == DocFinderPlugin.CLASSIFIER_MODEL }.values as Map<*, *>
        assertTrue(classified.toString(), classified["doc_type"].toString().startsWith("driving_license;2;0.6"))
        assertTrue(classified.toString(), classified["doc_side"].toString().startsWith("back;1;0.6"))
        assertTrue(classified["file"].toString().endsWith("/classifierOnDeviceV2"))
        client.destroy()
    }

    /** The shot's classifier, as the plugin loads it, from a model with these associated files. */
    private fun classifier(files: Map<String, String>): DocumentClassifier {
        File(folder, DocFinderPlugin.CLASSIFIER_MODEL).writeBytes(model(mapOf("doc_type" to 3, "doc_side" to 2), files))
        // clean drops the cached entry, so preload fetches the rewritten file instead of the
        // earlier model.
        controller.dataManager[CDNFeatureModel::class.java].clean(DocFinderPlugin.CLASSIFIER_MODEL)
        plugin.preload(controller)
        // Builds the classifier from the loaded entry; the !! fails the test if preload left no
        // entry.
        return Classifier.create(controller.dataManager[CDNFeatureModel::class.java][DocFinderPlugin.CLASSIFIER_MODEL]!!, 1, 5000) as DocumentClassifier
    }

    @Test
    fun theClassifierTakesAMissingThresholdAsZeroAndWholeNumberThresholds() {
        val labels = mapOf("labels_doc_type.txt" to "passport\nid_card\ndriving_license\n", "labels_doc_side.txt" to "front\nback")
        // A dark 224 x 224 image, the models' input size.
        val dark = Bitmap.createBitmap(224, 224, Bitmap.Config.ARGB_8888)
        // no threshold file: every category is above its threshold of 0
        assertEquals(mapOf("doc_type" to true, "doc_side" to true),
            classifier(labels).classify(dark).mapValues { it.value.aboveThreshold })
        // a whole-number threshold of 1 is read as 1; the missing one is 0
        assertEquals(mapOf("doc_type" to false, "doc_side" to true),
            classifier(labels + ("thresholds.json" to """{"sdk":{"doc_type_op_threshold":1}}""")).classify(dark).mapValues { it.value.aboveThreshold })
    }

    @Test
    fun aSlowCameraFallsBackAndTurnsDocFinderOff() {
        controller.dataManager[SettingsModel::class.java].apply {
            // Two frames a second is below this threshold of 4; with a violation limit of 2 and
            // 1000 ms samples, the fallback follows.
            docFinderFrameRateThreshold = 4
            docFinderViolationLimit = 2
            docFinderSamplingTimeInMs = 1000
        }
        val client = client()
        // two frames a second
        feedUntil(client, stepMs = 500, frame = { frame(0, 0) }) { ExtractionUpdateState.fallback in states() }
        // The fallback names low performance and is raised only once.
        assertEquals(IxrerexFallbackReason.LOW_PERFORMANCE, updates.last { it.state == ExtractionUpdateState.fallback }.data)
        assertEquals(1, states().count { it == ExtractionUpdateState.fallback })
        // The fallback also turns DocFinder off in ExtractionModeModel, so the plugin is no longer
        // usable.
        assertFalse(controller.dataManager[ExtractionModeModel::class.java].docFinderEnabled)
        assertFalse(plugin.isUsable(controller, model))
        // Each 1000 ms sample at 500 ms steps holds 2 frames, the highest rate recorded.
        assertEquals(2L, client.getFramePerformance().max)
    }

    @Test
    fun aModelTheCdnLacksIsNotUsableAndFallsBack() {
        // The server has no files under missing/, so preload cannot fetch the models.
        controller.dataManager[SettingsModel::class.java].cdn = cdn.baseUrl() + "missing/"
        plugin.preload(controller)
        val client = plugin.getExtractionClient(MobileContext(app))
        client.subscribe(object : SubscriberWithUpdate<ExtractionUpdateInterface<*>, StaticModel> {
            override fun onUpdate(update: ExtractionUpdateInterface<*>) {
                updates.add(update)
            }
            override fun onResult(result: StaticModel) {}
            override fun onError(error: Throwable) {}
        })
        client.configure(controller.dataManager, model)
        client.init()
        // init reports only a fallback, and the client stops asking for frames.
        assertEquals(listOf(ExtractionUpdateState.fallback), states())
        assertFalse(client.shouldFeed())
        // the failed entry is dropped, so the plugin no longer counts as usable
        assertFalse(plugin.isUsable(controller, model))
    }

    companion object {
        /**
         * A TFLite model of the DocFinder models' shape: a 224 x 224 RGB input and one output of the given
         * size per signature output; [files] go into its metadata as associated files (a zip after the model).
         */
        fun model(outputs: Map<String, Int>, files: Map<String, String> = emptyMap()): ByteArray {
            // Flatbuffers are built bottom-up: every string and vector a table refers to is
            // created before that table is started.
            val b = FlatBufferBuilder()
            fun tensor(name: String, shape: IntArray): Int {
                val nameOffset = b.createString(name)
                val shapeOffset = Tensor.createShapeVector(b, shape)
                Tensor.startTensor(b)
                Tensor.addShape(b, shapeOffset)
                Tensor.addName(b, nameOffset)
                return Tensor.endTensor(b)
            }
            // Output tensors follow the image at indices 1..n, each of shape [1, size].
            val outputTensors = outputs.values.mapIndexed { i, size -> tensor("Identity_$i", intArrayOf(1, size)) }
            // Tensor 0 is the 224 x 224 x 3 image input.
            val tensors = SubGraph.createTensorsVector(b, (listOf(tensor("image", intArrayOf(1, 224, 224, 3))) + outputTensors).toIntArray())
            val inputs = SubGraph.createInputsVector(b, intArrayOf(0))
            val outputIndices = SubGraph.createOutputsVector(b, IntArray(outputs.size) { it + 1 })
            SubGraph.startSubGraph(b)
            SubGraph.addTensors(b, tensors)
            SubGraph.addInputs(b, inputs)
            SubGraph.addOutputs(b, outputIndices)
            val subgraphs = Model.createSubgraphsVector(b, intArrayOf(SubGraph.endSubGraph(b)))
            // Each signature output maps its name to tensor i + 1, in the map's order, which mapOf
            // keeps.
            val maps = outputs.keys.mapIndexed { i, name -> TensorMap.createTensorMap(b, b.createString(name), (i + 1).toLong()) }
            val signature = SignatureDef.createSignatureDef(b, SignatureDef.createInputsVector(b, intArrayOf()),
                SignatureDef.createOutputsVector(b, maps.toIntArray()), b.createString("serving_default"), 0)
            val signatures = Model.createSignatureDefsVector(b, intArrayOf(signature))
            // Metadata is built in its own builder only when there are files to associate; it
            // describes one input tensor and one tensor per output.
            val metadata = if (files.isEmpty()) null else FlatBufferBuilder().run {
                fun tensorMetadata(count: Int) = IntArray(count) { i ->
                    val name = createString("tensor_$i")
                    TensorMetadata.startTensorMetadata(this)
                    TensorMetadata.addName(this, name)
                    TensorMetadata.endTensorMetadata(this)
                }
                val subgraph = SubGraphMetadata.createSubGraphMetadata(this, 0, 0,
                    SubGraphMetadata.createInputTensorMetadataVector(this, tensorMetadata(1)),
                    SubGraphMetadata.createOutputTensorMetadataVector(this, tensorMetadata(outputs.size)), 0, 0, 0, 0, 0, 0)
                val root = ModelMetadata.createModelMetadata(this, createString("documentClassifier"), 0, 0,
                    ModelMetadata.createSubgraphMetadataVector(this, intArrayOf(subgraph)), 0, 0, 0, 0)
                ModelMetadata.finishModelMetadataBuffer(this, root)
                sizedByteArray()
            }
            // Buffer 0 is empty; the metadata, if any, becomes buffer 1.
            Buffer.startBuffer(b)
            val empty = Buffer.endBuffer(b)
            val buffers = Model.createBuffersVector(b, listOfNotNull(empty,
                metadata?.let { Buffer.createBuffer(b, Buffer.createDataVector(b, it)) }).toIntArray())
            val metadataVector = metadata?.let {
                // The TFLITE_METADATA entry points at buffer 1, where the metadata bytes are.
                Model.createMetadataVector(b, intArrayOf(Metadata.createMetadata(b, b.createString("TFLITE_METADATA"), 1)))
            }
            Model.startModel(b)
            Model.addVersion(b, 3)
            Model.addSubgraphs(b, subgraphs)
            Model.addBuffers(b, buffers)
            Model.addSignatureDefs(b, signatures)
            metadataVector?.let { Model.addMetadata(b, it) }
            Model.finishModelBuffer(b, Model.endModel(b))
            val model = b.sizedByteArray()
            // The files go after the model as a zip whose offsets count from the start of the
            // whole file.
            return if (files.isEmpty()) model else model + zip(files, model.size)
        }

        /** A zip of stored [files] whose offsets count from [offset], the bytes before it in the model file. */
        private fun zip(files: Map<String, String>, offset: Int): ByteArray {
            val out = ByteArrayOutputStream()
            // Entries are stored, not compressed, which requires their size and CRC to be set
            // before putNextEntry.
            ZipOutputStream(out).use { zip ->
                for ((name, text) in files) {
                    val bytes = text.toByteArray()
                    zip.putNextEntry(ZipEntry(name).apply {
                        method = ZipEntry.STORED
                        size = bytes.size.toLong()
                        crc = CRC32().apply { update(bytes) }.value
                    })
                    zip.write(bytes)
                    zip.closeEntry()
                }
            }
            val bytes = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
            // Without an archive comment, the end-of-central-directory record is the last 22
            // bytes, and the central directory's offset sits 16 bytes into it.
            val end = bytes.limit() - 22
            val directory = bytes.getInt(end + 16)
            // Shifting by offset makes the directory offset count from the start of the model plus
            // the zip.
            bytes.putInt(end + 16, directory + offset)
            var entry = directory
            // Walks the central directory headers for as long as their signature is present.
            while (bytes.getInt(entry) == 0x02014b50) {
                // Each header's local-header offset, at byte 42, is shifted the same way.
                bytes.putInt(entry + 42, bytes.getInt(entry + 42) + offset)
                // A header is 46 fixed bytes plus its name, extra and comment lengths, which are
                // stored at bytes 28, 30 and 32.
                entry += 46 + bytes.getShort(entry + 28) + bytes.getShort(entry + 30) + bytes.getShort(entry + 32)
            }
            return bytes.array()
        }
    }
}

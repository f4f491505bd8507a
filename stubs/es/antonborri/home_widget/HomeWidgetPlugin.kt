// Stand-in for the home_widget Flutter plugin (es.antonborri.home_widget), which is not served as a jar:
// the Dart side saves widget data into the "HomeWidgetPreferences" preferences and asks a widget
// provider to update, over the "home_widget" method channel.
package es.antonborri.home_widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class HomeWidgetPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "home_widget")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "saveWidgetData" -> {
                val id = call.argument<String>("id")
                val data = call.argument<Any>("data")
                val editor = getData(context).edit()
                // Every value is stored as its string form here. The real plugin keeps booleans,
                // integers and doubles under their own preference types, so widget code that reads
                // them with getBoolean or getInt gets a string in this stub.
                if (data == null) editor.remove(id) else editor.putString(id, data.toString())
                result.success(editor.commit())
            }
            "updateWidget" -> {
                val className = call.argument<String>("qualifiedAndroidName")
                    ?: "${context.packageName}.${call.argument<String>("android") ?: call.argument<String>("name")}"
                val provider = ComponentName(context, className)
                val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider)
                context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val PREFERENCES = "HomeWidgetPreferences"

        fun getData(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }
}

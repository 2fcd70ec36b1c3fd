/*
 * Shows the user's saved movies as a three-column grid and opens a detail screen when one is
 * tapped. Without a stored token, items come from LocalMyListManager. With a token, a coroutine
 * fetches the list from the proxy on the IO dispatcher, then parses the JSON on the main thread
 * into Movie objects for the adapter. loadList runs after the view is made and again on every
 * resume, and each call cancels the previous load. The empty-state TextView also carries the
 * server, empty-list and exception messages.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

class MyListFragment : Fragment() {

    val client = NetworkModule.client
    lateinit var emptyView: TextView
    lateinit var adapter: MovieAdapter
    /**
     * Main dispatcher keeps view updates on the UI thread, and SupervisorJob keeps one failed load
     * from cancelling the scope for later loads.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds the latest network load so the next loadList call can cancel it before starting
     * another.
     */
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Converts 16dp to pixels, e.g. density 2.75 gives 44, then adds each system bar
            // inset; bottom padding stays 0.
            val p = (16 * resources.displayMetrics.density).toInt()
            v.setPadding(p + bars.left, p + bars.top, p + bars.right, 0)
            insets
        }

        emptyView = view.findViewById(R.id.tv_empty)
        val rv = view.findViewById<RecyclerView>(R.id.rv_my_list)
        
        // Tapping a movie starts MovieDetailActivity, passing the movie's fields as intent extras.
        adapter = MovieAdapter(mutableListOf(), true) { movie ->
            val intent = Intent(requireContext(), MovieDetailActivity::class.java)
            intent.putExtra("movie_id", movie.id)
            intent.putExtra("movie_title", movie.title)
            intent.putExtra("movie_cover", movie.coverUrl)
            intent.putExtra("movie_desc", movie.description)
            intent.putExtra("movie_premium", movie.isPremium)
            intent.putExtra("movie_series", movie.isSeries)
            startActivity(intent)
        }
        
        rv.layoutManager = GridLayoutManager(requireContext(), 3)
        rv.adapter = adapter
        rv.addItemDecoration(GridSpacingDecoration(3, 24))
        
        loadList()
    }

    override fun onResume() {
        super.onResume()
        loadList()
    }

    private fun loadList() {
        // Cancelled before the token check, so a load still in flight cannot overwrite the local
        // list shown when no token is stored.
        loadJob?.cancel()
        // Returns without loading while the fragment has no context.
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("user_token", "") ?: ""

        if (token.isEmpty()) {
            // Try local list
            val localList = LocalMyListManager.getList(ctx)
            emptyView.visibility = if (localList.isEmpty()) View.VISIBLE else View.GONE
            adapter.updateMovies(localList)
            return
        }

        loadJob = scope.launch {
            try {
                val responseBody = withContext(Dispatchers.IO) {
                    val userEmail = prefs.getString("user_email", "") ?: ""
                    // The email is URL-encoded because it goes into the query string.
                    val encodedEmail = URLEncoder.encode(userEmail, "UTF-8")
                    val url = "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=get_my_list&token=$token&email=$encodedEmail"
                    val req = Request.Builder().url(url).get().build()
                    // A missing body becomes "{}", which parses but has no code, so it takes the
                    // error branch with "Invalid session".
                    client.newCall(req).execute().body?.string() ?: "{}"
                }

                val jsonObj = JSONObject(responseBody)

                // The fragment may have been removed while the request ran, so views are left
                // untouched then.
                if (!isAdded) return@launch
                
                // Only a code of 0 counts as success; a missing code defaults to 1 and fails.
                if (jsonObj.optInt("code", 1) != 0) {
                    val errMsg = jsonObj.optString("msg", "Invalid session")
                    view?.findViewById<TextView>(R.id.tv_empty)?.text = "Server Error: $errMsg"
                    emptyView.visibility = View.VISIBLE
                    adapter.updateMovies(emptyList())
                    return@launch
                }

                val dataObj = jsonObj.optJSONObject("data")
                val itemsArray = dataObj?.optJSONArray("items")

                // A missing data object, a missing items array and an empty array all show the
                // same empty message.
                if (itemsArray == null || itemsArray.length() == 0) {
                    view?.findViewById<TextView>(R.id.tv_empty)?.text = "Your list is empty. Add some movies!"
                    emptyView.visibility = View.VISIBLE
                    adapter.updateMovies(emptyList())
                    return@launch
                }

                emptyView.visibility = View.GONE
                // mapNotNull drops array entries that are not JSON objects.
                val movies = (0 until itemsArray.length()).mapNotNull { i ->
                    val item = itemsArray.optJSONObject(i) ?: return@mapNotNull null
                    var coverUrl = item.optString("coverUrl", "")
                    // Relative cover paths get the base URL prepended: "img/a.jpg" and
                    // "/img/a.jpg" both become baseUrl + "/img/a.jpg". Blank paths and those
                    // starting with "http" (including https) stay as they are.
                    if (coverUrl.isNotBlank() && !coverUrl.startsWith("http")) {
                        coverUrl = if (coverUrl.startsWith("/")) SecurityUtils.baseUrl + coverUrl
                                   else SecurityUtils.baseUrl + "/" + coverUrl
                    }
                    Movie(
                        id = item.optString("subjectId", ""),
                        title = item.optString("title", ""),
                        coverUrl = coverUrl,
                        isSeries = item.optInt("subjectType", 1) == 2,
                        vjName = item.optString("vjname", ""),
                        isPremium = item.optInt("is_premium", 0) == 1
                    )
                }
                adapter.updateMovies(movies)

            } catch (e: Exception) {
                // Network and parse failures show the exception message, and the adapter keeps
                // whatever it held before.
                if (isAdded) {
                    view?.findViewById<TextView>(R.id.tv_empty)?.text = "Error: ${e.message}"
                    emptyView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Any load still in flight ends once the view is destroyed; the scope itself stays usable
        // for the loads of a view made again.
        scope.coroutineContext.cancelChildren()
    }
}

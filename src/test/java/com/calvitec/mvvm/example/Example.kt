/*
 * A minimal app built on the library. ExampleApp initialises the library, NamesViewModel publishes
 * a fixed list of names through a LiveData, and ExampleActivity shows that list in a RecyclerView.
 * initData triggers the load, and getObserverLiveData routes the LiveData's success values into
 * the adapter. viewModel is lateinit, so it must be injected before initData runs or the call
 * throws.
 */
package com.calvitec.mvvm.example

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.calvitec.mvvm.adapter.MvvmHolder
import com.calvitec.mvvm.adapter.mvvmRcvAdapter
import com.calvitec.mvvm.adapter.refreshList
import com.calvitec.mvvm.base.MvvmActivity
import com.calvitec.mvvm.base.MvvmViewModel
import com.calvitec.mvvm.base.helper.annotation.MvvmViewModel as InjectViewModel
import com.calvitec.mvvm.base.livedata.wrapSuccessObserver
import com.calvitec.mvvm.initMvvmLib

/** The README's example app: the same code, run by ExampleTest. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        initMvvmLib(this)
    }
}

class NamesViewModel : MvvmViewModel() {
    /**
     * The LiveData is looked up by the key "names" in the view model.
     */
    val names = getLiveData<List<String>>("names")

    /**
     * The list is produced inside the view model's coroutine scope and posted to names, where
     * success observers receive it.
     */
    fun load() = names.runInCoroutineScope { listOf("Ada", "Grace", "Linus") }
}

/** A view binding written by hand, as the view binding compiler would generate it. */
class ItemNameBinding(private val root: TextView) : ViewBinding {
    override fun getRoot(): TextView = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemNameBinding(TextView(inflater.context))
    }
}

class NameHolder(binding: ItemNameBinding) : MvvmHolder<String, ItemNameBinding>(binding) {
    override fun bindData(data: String?) {
        // A null item sets null text, which leaves the row empty.
        mBinding.root.text = data
    }
}

class ExampleActivity : MvvmActivity() {
    @InjectViewModel
    lateinit var viewModel: NamesViewModel

    /**
     * The holder class is passed so the adapter can create NameHolder instances itself from
     * inflated bindings.
     */
    val adapter = mvvmRcvAdapter<String, NameHolder>(NameHolder::class.java)

    override fun onMvvmCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ExampleActivity.adapter
        }

    override fun initUi(savedInstanceState: Bundle?) {}

    override fun initData() {
        viewModel.load()
    }

    override fun getClickView(): List<View>? = null

    override fun onSingleClick(view: View) {}

    /**
     * Only success values reach the adapter, and each one replaces the whole shown list through
     * refreshList.
     */
    override fun getObserverLiveData() = listOf(viewModel.names.wrapSuccessObserver { adapter.refreshList(it) })
}

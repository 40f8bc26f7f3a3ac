/*
 * Keeps a process-wide list of named groups, each holding label/value pairs, and shows them in an
 * expandable-list dialog from which one entry can be picked. Callers fill the list with
 * setEnvironment, addEnvironment or addSingleEnvironment, then call open. open stores the
 * selection callback in a SelectListenerModel in the owner's ViewModelStore and passes the groups
 * and the previous pick to the dialog as serializable arguments. The dialog copies the groups into
 * its own list in initUi and highlights the previous pick in green. On a child click it reads the
 * callback back from the ViewModelStore and hands it the group name with the chosen pair.
 */
package com.calvitec.mvvm.utils.`object`

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.calvitec.mvvm.base.MvvmDialog
import com.calvitec.mvvm.utils.activity.dip
import com.calvitec.mvvm.utils.activity.getScreenSize
import com.calvitec.mvvm.widget.BaseCardView

object EnvironmentHelper {

    /**
     * Holds the selection callback so the dialog can reach it through the owner's ViewModelStore.
     */
    class SelectListenerModel : ViewModel() {
        /**
         * Set by open just before the dialog is created; it is null when no listener was given or
         * after the store is cleared.
         */
        var mSelectListener: ((Pair<String, Pair<String, String>>) -> Unit)? = null

        /**
         * Drops the lambda when the owning activity's or fragment's store is cleared, so the model
         * no longer holds it.
         */
        override fun onCleared() {
            super.onCleared()
            mSelectListener = null
        }
    }

    class EnvironmentDialog : MvvmDialog() {

        /**
         * Resolved on first access, from the parent fragment's store if the dialog has one,
         * otherwise from the activity's. That must be the owner open wrote to; otherwise a fresh
         * model with a null listener comes back and clicks do nothing. Because it is lazy, a
         * listener set by a later open is not seen by this dialog instance.
         */
        private val mSelectListener: ((Pair<String, Pair<String, String>>) -> Unit)? by lazy {
            ViewModelProvider(parentFragment ?: requireActivity()).get(SelectListenerModel::class.java).mSelectListener
        }

        /**
         * Null until onMvvmCreateView builds it; the safe calls in initUi do nothing while it is
         * still null.
         */
        private var expandableListView: ExpandableListView? = null

        /**
         * The dialog's own copy of the groups, separate from EnvironmentHelper's list and filled
         * from the arguments in initUi.
         */
        private var listEnvironment = mutableListOf<Pair<String, List<Pair<String, String>>>>()

        override fun onRootViewLayoutParams(lp: FrameLayout.LayoutParams) {
            super.onRootViewLayoutParams(lp)
            // Leaves a 16dp gap on both sides of the dialog.
            lp.marginStart = dip(16)
            lp.marginEnd = lp.marginStart
        }

        override fun onMvvmCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): Any? {
            return BaseCardView(requireContext()).also {
                it.radius = dip(8f)
                it.layoutParams =
                    FrameLayout.LayoutParams(-1, requireActivity().getScreenSize().y * 3 / 4)
                it.elevation = dip(8f)

                it.addView(ExpandableListView(inflater.context).apply {
                    layoutParams = FrameLayout.LayoutParams(-1, -1)
                    expandableListView = this
                })
            }
        }

        override fun getClickView(): List<View>? = null

        override fun onSingleClick(view: View) {
        }

        private fun createItem(): TextView {
            return TextView(context).also {
                it.layoutParams = ViewGroup.LayoutParams(-1, -2)
                val padding = dip(12)
                // Uses 48dp padding left and right and 12dp top and bottom; group rows and child
                // rows share this style.
                it.setPadding(dip(48), padding, dip(48), padding)
                it.setTextColor(Color.BLACK)
            }
        }

        override fun initUi(savedInstanceState: Bundle?) {
            // open puts the string "null" as the first element, and it is ignored; only the second
            // element, the group list, is used. A missing or differently typed argument leaves the
            // list empty.
            val datas = arguments?.getSerializable("datas") as? Pair<String, *>
            datas?.let { pair ->
                (pair.second as Collection<Pair<String, MutableList<Pair<String, String>>>>)?.also {
                    listEnvironment.addAll(it)
                }
            }

            // Looks up the group by position and passes its name with the tapped child pair;
            // returning true marks the click as handled.
            expandableListView?.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                val parent = listEnvironment[groupPosition]
                mSelectListener?.invoke(Pair(parent.first, parent.second[childPosition]))
                true
            }

            // The previous pick to highlight; null highlights nothing.
            val oldSelect =
                arguments?.getSerializable("oldSelect") as? Pair<String, Pair<String, String>>
            expandableListView?.setAdapter(object : BaseExpandableListAdapter() {
                // Group, child and id lookups all return plain positions, since the rows carry no
                // other identity.
                override fun getGroup(groupPosition: Int): Any {
                    return groupPosition
                }

                override fun isChildSelectable(
                    groupPosition: Int,
                    childPosition: Int
                ): Boolean {
                    return true
                }

                override fun hasStableIds(): Boolean {
                    return true
                }

                override fun getGroupView(
                    groupPosition: Int,
                    isExpanded: Boolean,
                    convertView: View?,
                    parent: ViewGroup?
                ): View {
                    // Reuses convertView when it is a TextView and otherwise builds a new row; a
                    // group is green when its name equals the previous pick's group name.
                    return (convertView as? TextView)?.also {
                        val text = listEnvironment[groupPosition].first
                        it.text = text
                        it.setTextColor(if (text == oldSelect?.first) Color.GREEN else Color.BLACK)
                    } ?: createItem().also {
                        val text = listEnvironment[groupPosition].first
                        it.text = text
                        it.setTextColor(if (text == oldSelect?.first) Color.GREEN else Color.BLACK)
                    }
                }

                override fun getChildView(
                    groupPosition: Int,
                    childPosition: Int,
                    isLastChild: Boolean,
                    convertView: View?,
                    parent: ViewGroup?
                ): View {
                    val parent = listEnvironment[groupPosition]
                    val child = parent.second[childPosition]
                    // The row shows label and value on two lines. It is green only when the group
                    // name, label and value all match oldSelect, so ("dev", ("api", "url"))
                    // highlights just that one child of group "dev".
                    return (convertView as? TextView)?.also {
                        it.text = child.first + '\n' + child.second
                        val isSelect =
                            parent.first == oldSelect?.first && child.first == oldSelect.second.first && child.second == oldSelect.second.second
                        it.setTextColor(if (isSelect) Color.GREEN else Color.BLACK)
                    } ?: createItem().also {
                        it.text = child.first + '\n' + child.second
                        val isSelect =
                            parent.first == oldSelect?.first && child.first == oldSelect.second.first && child.second == oldSelect.second.second
                        it.setTextColor(if (isSelect) Color.GREEN else Color.BLACK)
                    }
                }

                override fun getChildrenCount(groupPosition: Int): Int {
                    return listEnvironment[groupPosition].second.size
                }

                override fun getChild(groupPosition: Int, childPosition: Int): Any {
                    return childPosition
                }

                override fun getGroupId(groupPosition: Int): Long {
                    return groupPosition.toLong()
                }

                override fun getChildId(groupPosition: Int, childPosition: Int): Long {
                    return childPosition.toLong()
                }

                override fun getGroupCount(): Int {
                    return listEnvironment.size
                }
            })
        }

        override fun initData() {
        }
    }

    fun setEnvironment(environment: List<Pair<String, List<Pair<String, String>>>>) {
        // Replaces rather than appends, because the existing groups are dropped first.
        clear()
        // mutable copies, so entries can be added to a group later
        listEnvironment.addAll(environment.map { it.first to it.second.toMutableList() })
    }

    fun addEnvironment(environment: Pair<String, MutableList<Pair<String, String>>>) {
        var isFind = false
        // Every group with the same name gets the entries. For example, [("dev",[a])] plus
        // ("dev",[b,c]) gives [("dev",[a,b,c])], while ("qa",[d]) is appended as a new group. The
        // cast relies on the group lists being mutable, which setEnvironment and these add methods
        // ensure.
        listEnvironment.forEach {
            if (it.first == environment.first) {
                isFind = true
                (it.second as MutableList).addAll(environment.second)
            }
        }
        if (isFind.not()) {
            // The caller's list is stored as is, so later changes to it show up in this group.
            listEnvironment.add(environment)
        }
    }

    fun addSingleEnvironment(environment: Pair<String, Pair<String, String>>) {
        var isFind = false
        listEnvironment.forEach {
            // Adds the single pair to each matching group. With no match it creates a one-element
            // mutable group through addEnvironment, which scans again and then appends.
            if (it.first == environment.first) {
                (it.second as MutableList).add(environment.second)
                isFind = true
            }
        }
        if (isFind.not()) {
            addEnvironment(Pair(environment.first, mutableListOf(environment.second)))
        }
    }

    fun clear() {
        listEnvironment.clear()
    }

    private val listEnvironment: MutableList<Pair<String, List<Pair<String, String>>>> =
        mutableListOf()

    /**
     * Returns the live list typed as read-only, so callers see later additions.
     */
    val environments: List<Pair<String, List<Pair<String, String>>>>
        get() = listEnvironment

    fun open(
        activity: AppCompatActivity?, oldSelect: Pair<String, Pair<String, String>>?,
        selectListener: ((Pair<String, Pair<String, String>>) -> Unit)?
    ) {
        // A null owner shows nothing and leaves the stored listener unchanged.
        activity ?: return

        with(ViewModelProvider(activity).get(SelectListenerModel::class.java)) {
            // Overwrites any listener left by an earlier open on the same activity.
            mSelectListener = selectListener
        }

        EnvironmentDialog().apply {
            arguments = Bundle().also {
                // Passes the helper's current groups, so they must be set before open is called.
                it.putSerializable("datas", Pair("null", environments))
                it.putSerializable("oldSelect", oldSelect)
            }
        }.safeShow(activity)
    }

    fun open(
        fragment: Fragment?, oldSelect: Pair<String, Pair<String, String>>?,
        selectListener: ((Pair<String, Pair<String, String>>) -> Unit)?
    ) {
        // Works like the activity version but stores the listener in the fragment's
        // ViewModelStore.
        fragment ?: return
        with(ViewModelProvider(fragment).get(SelectListenerModel::class.java)) {
            mSelectListener = selectListener
        }
        EnvironmentDialog().apply {
            arguments = Bundle().also {
                it.putSerializable("datas", Pair("null", environments))
                it.putSerializable("oldSelect", oldSelect)
            }
        }.show(fragment)
    }
}

/*
 * Gives Gson the full generic type needed to parse a list of MomentStatusItem.
 */
package sg.weltevio.next.data.repository

import com.google.gson.reflect.TypeToken

import sg.weltevio.next.domain.model.MomentStatusItem

internal class HomeStatusItemsType : TypeToken<List<MomentStatusItem>>()

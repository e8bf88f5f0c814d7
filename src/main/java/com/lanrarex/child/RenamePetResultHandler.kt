/*
 * Handles the rename-pet reply: a failed reply changes nothing; a full state in the response
 * replaces and re-renders everything, otherwise only the pet name is patched locally.
 */
package com.lanrarex.child

internal class RenamePetResultHandler(
    private val activity: MainActivity,
    private val name: String,
    private val defaultPetName: String,
    private val activePet: ChildPet?,
) : (ApiClient.ApiResult) -> Unit {
    override fun invoke(res: ApiClient.ApiResult) {
        if (!res.ok) return
        val s = res.json?.optJSONObject("state")?.let(GrowthMeta::parseChildState)
        if (s != null) {
            activity.state = s
            activity.renderAll(s)
        } else {
            // 服务器未返回完整状态时，只在本地更新宠物名
            val saved = res.json?.optString("pet_name", "")?.takeIf { !it.isBlank() }
                ?: name.ifEmpty { defaultPetName }
            // Name precedence: non-blank server pet_name, else the requested name, else
            // defaultPetName. Only the pet matching activePet's id is renamed; a null state stays
            // null.
            activity.state = activity.state?.let { st ->
                st.copy(
                    child = st.child.copy(petName = saved),
                    pets = st.pets.map { p -> if (activePet != null && p.id == activePet.id) p.copy(petName = saved) else p },
                )
            }
            activity.binding.tvPetName.text = saved
        }
        // Runs after both successful paths.
        activity.sound.playPat()
    }
}

/*
 * Suspends on apiClient.getSocialProviders and returns its list as is, without filtering.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.SocialProvider

internal suspend fun AuthViewModel.fetchSocialProviders(): List<SocialProvider> = apiClient.getSocialProviders()

package com.jalvifen.zenvafen3.ui

// 标准隐私政策
class StandardPrivacyPolicyActivity : PrivacyPolicyActivity()

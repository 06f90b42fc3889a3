package sg.weltevio.next.ui.screens

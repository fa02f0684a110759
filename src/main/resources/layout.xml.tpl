<?xml version="1.0" encoding="utf-8"?>
<VHLayout orientation="V" layoutWidth="match_parent" layoutHeight="wrap_content">
    <NText text="小组件" textSize="14"/>
</VHLayout>
